package com.huawei.hms.signpal;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int spec_ip_0 = 2131689634;
        public static final int spec_ip_1 = 2131689635;
        public static final int spec_ip_2 = 2131689636;
        public static final int aimodule_exclude_domain = 2131689580;
        public static final int networkkit_httpdns_domain = 2131689602;

        private string() {
        }
    }

    public static final class array {
        public static final int huawei_module_network_services = 2130903040;

        private array() {
        }
    }
}
