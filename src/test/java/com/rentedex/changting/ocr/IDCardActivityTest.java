/*
 * Builds IDCardActivity and drives its upload flow. picture draws text lines into a JPEG at
 * FileUtil.getSaveFile's path, and shoot clicks a button, runs the CameraActivity it starts and
 * feeds that result back. The uploaded fields and photo can then be read from
 * MembershipApi.identityUpload per user and side. message reads the latest AlertDialog, and
 * waitFor polls either the upload records or the activity's private flags. One test runs front,
 * back and submit, including a refusal; the other checks the disability-number rules before a
 * certificate upload.
 */
package com.rentedex.changting.ocr;

import static com.rentedex.changting.BackendSession.registerClient;
import static com.rentedex.changting.BackendSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.baidu.ocr.ui.camera.CameraActivity;
import com.rentedex.changting.R;
import com.rentedex.standin.AppBackendStandIn;
import com.rentedex.standin.MembershipApi;
import com.rentedex.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/**
 * Pictures of the ID card read by the OCR stand-in give the uploaded fields; the checks refuse.
 * Native graphics, as the start command has: the pictures are decoded for real.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IDCardActivityTest {
    /**
     * Loaded on first use and shared by every picture call afterwards.
     */
    private static Font font;
    private IDCardActivity activity;

    @Before
    public void start() {
        StandInServer.start();
        activity = Robolectric.buildActivity(IDCardActivity.class).setup().get();
    }

    /** Draws the lines, black on white, as the camera would leave the picture at its output path. */
    private static void picture(String... lines) throws Exception {
        if (font == null) {
            // Headless mode lets AWT draw into images without a display.
            System.setProperty("java.awt.headless", "true");
            // Robolectric's own CJK font (a resource of its native runtime on the test class path).
            for (Font f : Font.createFonts(IDCardActivityTest.class.getResourceAsStream("/fonts/NotoSansCJK-Regular.ttc"))) {
                // Keeps the Simplified Chinese face of the collection at 48 pt so the Chinese
                // lines render.
                if (f.getFontName().equals("Noto Sans CJK SC Regular")) font = f.deriveFont(48f);
            }
        }
        // 1200 px wide, 90 px per line plus 60 px margin, with baselines at 80 + 90 i; five lines
        // give a 510 px high image.
        BufferedImage img = new BufferedImage(1200, 90 * lines.length + 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        for (int i = 0; i < lines.length; i++) g.drawString(lines[i], 40, 80 + 90 * i);
        // Overwrites the file the activity reads after the camera returns, so the latest picture
        // call decides what the next shoot uploads.
        ImageIO.write(img, "jpg", FileUtil.getSaveFile(RuntimeEnvironment.getApplication()));
    }

    /** Clicks the button and plays the camera screen the activity opens, handing its result back. */
    private String shoot(int button) {
        activity.findViewById(button).performClick();
        // The click must have started an activity for result; its intent also carries the content
        // type returned below.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
        // Hands CameraActivity's result code and intent back to the activity as its activity
        // result.
        shadowOf(activity).receiveResult(camera, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
        return camera.getStringExtra(CameraActivity.KEY_CONTENT_TYPE);
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no AlertDialog has been shown yet.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static Callable<Boolean> uploaded(final String user, final String side) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return MembershipApi.identityUpload(user, side) != null;
            }
        };
    }

    /** The activity's own flag that the side's upload was answered (the submit reads it). */
    private Callable<Boolean> flag(final String name) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Reads a private boolean field by reflection; the activity sets it when the
                // upload's answer arrives.
                return ReflectionHelpers.getField(activity, name);
            }
        };
    }

    @Test
    public void idCardPicturesGiveTheUploadedFieldsThenSubmit() throws Exception {
        final String user = "13700000191";
        // Each test uses its own user, so the other test's upload records cannot satisfy these
        // checks.
        registerClient(user);
        // Submitting before any picture must be refused with the front-photo prompt.
        activity.findViewById(R.id.idcard_submit).performClick();
        assertEquals("请上传身份证正面照", message());

        picture("姓名 张伟", "性别 男  民族 汉", "出生 1990年3月7日", "住址 北京市东城区建国门内大街18号",
                "公民身份号码 110101199003071234");
        assertEquals(CameraActivity.CONTENT_TYPE_ID_CARD_FRONT, shoot(R.id.id_card_front_button_native));
        // The upload runs in the background, so the test polls until the record exists before
        // reading its fields.
        waitFor("front upload", uploaded(user, "front"));
        Map<String, String> front = MembershipApi.identityUpload(user, "front").fields;
        assertEquals("张伟", front.get("name"));
        assertEquals("男", front.get("gender"));
        assertEquals("汉", front.get("ethnic"));
        // The birth line is expected as eight digits with no separators.
        assertEquals("19900307", front.get("birthday"));
        assertEquals("北京市东城区建国门内大街18号", front.get("address"));
        assertEquals("110101199003071234", front.get("idNumber"));
        // More than 1000 bytes shows the picture itself was sent along with the fields.
        assertTrue(MembershipApi.identityUpload(user, "front").photo.length > 1000);
        // The submit reads this flag, so clicking before it is set could still bring the
        // front-photo prompt.
        waitFor("front answered", flag("idCardFrontUploaded"));
        activity.findViewById(R.id.idcard_submit).performClick();
        assertEquals("请上传身份证背面照", message());

        picture("中华人民共和国", "居民身份证", "签发机关 北京市公安局东城分局", "有效期限 2015.03.01-2035.03.01");
        assertEquals(CameraActivity.CONTENT_TYPE_ID_CARD_BACK, shoot(R.id.id_card_back_button_native));
        waitFor("back upload", uploaded(user, "back"));
        Map<String, String> back = MembershipApi.identityUpload(user, "back").fields;
        assertEquals("北京市公安局东城分局", back.get("issueAuthority"));
        assertEquals("20150301", back.get("signDate"));
        assertEquals("20350301", back.get("expiryDate"));

        waitFor("back answered", flag("idCardBackUploaded"));
        // a refusal is shown as such, not as submitted
        AppBackendStandIn.state().user(user).usersIdentityAuthenticationStatus = "2";
        activity.findViewById(R.id.idcard_submit).performClick();
        waitFor("refused", new Callable<Boolean>() {
            public Boolean call() {
                return "您已通过实名认证".equals(message());
            }
        });
        // With status "0" the submission goes through, and the backend then records "1".
        AppBackendStandIn.state().user(user).usersIdentityAuthenticationStatus = "0";
        activity.findViewById(R.id.idcard_submit).performClick();
        waitFor("submitted", new Callable<Boolean>() {
            public Boolean call() {
                return "审核资料已经提交，需要3-5个工作日请耐心等待！".equals(message());
            }
        });
        assertEquals("1", AppBackendStandIn.state().user(user).usersIdentityAuthenticationStatus);
        // Confirming the dialog finishes the activity once the main looper runs the click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disabilityNumberChecksThenCertificateUpload() throws Exception {
        final String user = "13700000192";
        registerClient(user);
        EditText number = activity.findViewById(R.id.disabledCard);
        // Each row pairs a number with its expected message. The lengths 0, 19 and 22 cover the
        // empty input, the 20-to-22 length rule and the rule on the 21st character of a
        // 22-character number.
        String[][] refused = {
                {"", "输入正确的残疾证号后才能上传照片"},
                {"1101011990030712344", "残疾证号必须在大于等于20小于等于22之间"},
                {"1101011990030712344211", "22位残疾证号第21位必须是大写字母B"},
        };
        for (String[] c : refused) {
            number.setText(c[0]);
            activity.findViewById(R.id.general_basic_button).performClick();
            // The input is the assertion message, so a failing row shows which number it was.
            assertEquals(c[0], c[1], message());
            // A refused number must not open the camera.
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
        }

        // 22 characters with B in position 21, so every check passes.
        number.setText("11010119900307123442B1");
        picture("中华人民共和国残疾人证", "姓名 张伟", "残疾类别 听力");
        assertEquals(CameraActivity.CONTENT_TYPE_GENERAL, shoot(R.id.general_basic_button));
        waitFor("certificate upload", uploaded(user, "disabled"));
        MembershipApi.Upload cert = MembershipApi.identityUpload(user, "disabled");
        assertEquals("11010119900307123442B1", cert.fields.get("disabledCard"));
        // The typed number travels with the upload, and result holds the recognised text, which
        // includes the certificate's title line.
        assertTrue(cert.fields.get("result"), cert.fields.get("result").contains("中华人民共和国残疾人证"));
    }
}
