// Stand-in for the platform's phone-binding service: the picture code it draws, the SMS code it
// would text to a phone (kept here, none is sent), the bind, and the phone each user has bound.
package cn.m4399.stub.server;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class PhoneApi implements StubServer.Area {
    // Lit segments a-g of a seven-segment digit, bit 0 = a.
    private static final int[] SEGMENTS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};

    private final UserApi users;
    private final Random random = new Random();
    private final Map<String, String> captchas = new ConcurrentHashMap<String, String>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
    private volatile String lastCaptchaAnswer;

    PhoneApi(UserApi users) {
        this.users = users;
    }

    @Override
    public void register(StubServer server) {
        server.route("/phone/bind/captcha", params -> {
            if (users.accountForState(params.get("state")) == null) {
                return StubServer.error(401, "登录已失效，请重新登录");
            }
            String id = UUID.randomUUID().toString();
            String answer = String.format("%04d", random.nextInt(10000));
            captchas.put(id, answer);
            lastCaptchaAnswer = answer;
            return StubServer.ok(new JSONObject().put("captcha_id", id).put("image", draw(answer)));
        });
        server.route("/phone/bind/sms", params -> {
            String answer = captchas.remove(String.valueOf(params.get("captcha_id")));
            if (answer == null || !answer.equals(params.get("captcha"))) {
                return StubServer.error(10210, "图形验证码错误");
            }
            String phone = String.valueOf(params.get("phone"));
            if (!phone.matches("1\\d{10}")) {
                return StubServer.error(10211, "手机号码格式错误");
            }
            smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
            return StubServer.ok(new JSONObject());
        });
        server.route("/phone/bind", params -> {
            UserApi.Account account = users.accountForState(params.get("state"));
            if (account == null) {
                return StubServer.error(401, "登录已失效，请重新登录");
            }
            String phone = String.valueOf(params.get("phone"));
            String code = smsCodes.get(phone);
            if (code == null || !code.equals(params.get("sms_code"))) {
                return StubServer.error(10301, "短信验证码错误");
            }
            smsCodes.remove(phone);
            account.phone = phone;
            account.phoneBound = 1;
            return StubServer.ok(new JSONObject());
        });
        server.route("/phone/bind/state", params -> {
            UserApi.Account account = users.accountForState(params.get("state"));
            if (account == null) {
                return StubServer.error(401, "登录已失效，请重新登录");
            }
            return StubServer.ok(new JSONObject().put("phone_bound", account.phone.isEmpty() ? 0 : 1)
                    .put("phone", account.maskedPhone()));
        });
    }

    /** The code last texted to the phone, as the user would read it from the SMS. */
    public String smsCodeFor(String phone) {
        return smsCodes.get(phone);
    }

    /** The digits of the picture last drawn, as the user would read them. */
    public String lastCaptchaAnswer() {
        return lastCaptchaAnswer;
    }

    /** The answer's digits drawn as seven-segment figures, a Base64 PNG. */
    private static String draw(String answer) throws Exception {
        BufferedImage image = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 40);
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < answer.length(); i++) {
            int s = SEGMENTS[answer.charAt(i) - '0'];
            int x = 10 + i * 22;
            int[][] bars = {{x, 5, 14, 3}, {x + 12, 5, 3, 15}, {x + 12, 20, 3, 15}, {x, 33, 14, 3},
                    {x, 20, 3, 15}, {x, 5, 3, 15}, {x, 19, 14, 3}};
            for (int b = 0; b < 7; b++) {
                if ((s & (1 << b)) != 0) {
                    g.fillRect(bars[b][0], bars[b][1], bars[b][2], bars[b][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
