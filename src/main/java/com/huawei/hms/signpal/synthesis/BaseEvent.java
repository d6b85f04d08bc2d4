package com.huawei.hms.signpal.synthesis;

/**
 * Base of the analytics records, so each can map itself to an HA event.
 */
public abstract class BaseEvent extends HaEventMapper {
}
