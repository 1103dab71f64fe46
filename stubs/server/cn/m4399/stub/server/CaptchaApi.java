// Stand-in for the platform's login security checks: it makes the pictures and keeps their
// answers. Slide (/oauth/check/2): a picture with a hole and the piece; the answer is the hole's x.
// Tap (/oauth/check/3): four coloured squares to tap in the order the prompt names. SMS: a picture
// code (/oauth/captcha) that must be right before it sends a code to a phone (/phone/sms), and the
// check of the code it sent (/phone/validate). The same address loads a check and takes the answer.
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

public class CaptchaApi implements StubServer.Area {
    static final int W = 544, H = 306, PIECE = 68, SQUARE = 48;
    private static final Color[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
    private static final String[] COLOR_NAMES = {"红", "绿", "蓝", "黄"};

    private final Random random = new Random();
    private final Map<String, int[]> answers = new ConcurrentHashMap<String, int[]>();
    private final Map<String, String> pictureCodes = new ConcurrentHashMap<String, String>();
    /** The last SMS code sent to each phone. */
    public final Map<String, String> smsSent = new ConcurrentHashMap<String, String>();
    /** The answer of the last check handed out: {x} for a slide, {x1,y1,...,x4,y4} for taps. */
    public volatile int[] lastAnswer;
    public volatile String lastPictureCode;

    @Override
    public void register(StubServer server) {
        server.route("/oauth/check/2", params -> params.containsKey("offset")
                ? verdict(Math.abs(Integer.parseInt(params.get("offset")) - answer(params)[0]) <= 6)
                : slide());
        server.route("/oauth/check/3", params -> params.containsKey("points")
                ? verdict(tapsMatch(params.get("points"), answer(params)))
                : taps());
        server.route("/oauth/captcha", params -> {
            String id = UUID.randomUUID().toString();
            StringBuilder code = new StringBuilder();
            BufferedImage image = new BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, 120, 44);
            g.setColor(Color.DARK_GRAY);
            for (int i = 0; i < 4; i++) {
                int digit = random.nextInt(10);
                code.append(digit);
                drawDigit(g, digit, 10 + i * 28, 8);
            }
            pictureCodes.put(id, code.toString());
            lastPictureCode = code.toString();
            return StubServer.ok(new JSONObject().put("captcha_id", id).put("image", png(image)));
        });
        server.route("/phone/sms", params -> {
            String code = pictureCodes.remove(String.valueOf(params.get("captcha_id")));
            if (code == null || !code.equals(params.get("captcha_code"))) {
                return StubServer.error(10212, "图形验证码错误");
            }
            String phone = String.valueOf(params.get("phone"));
            if (!phone.matches("1\\d{10}")) {
                return StubServer.error(10211, "手机号码错误");
            }
            smsSent.put(phone, String.format("%06d", random.nextInt(1000000)));
            return StubServer.ok(new JSONObject());
        });
        server.route("/phone/validate", params -> {
            String sent = smsSent.get(String.valueOf(params.get("phone")));
            return verdict(sent != null && sent.equals(params.get("sms_code")));
        });
    }

    private int[] answer(Map<String, String> params) {
        int[] answer = answers.remove(String.valueOf(params.get("captcha_id")));
        return answer == null ? new int[]{Integer.MIN_VALUE / 2} : answer;
    }

    private static JSONObject verdict(boolean passed) {
        return passed ? StubServer.error(200, "") : StubServer.error(10301, "验证失败，请重试");
    }

    private JSONObject slide() throws Exception {
        int x = PIECE + random.nextInt(W - 3 * PIECE);
        int y = random.nextInt(H - PIECE);
        BufferedImage image = background();
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0, 0, 0, 140));
        g.fillRect(x, y, PIECE, PIECE);
        BufferedImage block = new BufferedImage(PIECE, H, BufferedImage.TYPE_INT_ARGB);
        Graphics2D b = block.createGraphics();
        b.setColor(Color.ORANGE);
        b.fillRect(0, y, PIECE, PIECE);
        return issue(new int[]{x}, new JSONObject().put("image", png(image)).put("block", png(block)));
    }

    private JSONObject taps() throws Exception {
        BufferedImage image = background();
        Graphics2D g = image.createGraphics();
        int[] answer = new int[8];
        StringBuilder title = new StringBuilder("请依次点击：");
        int[] order = {0, 1, 2, 3};
        for (int i = 3; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        for (int i = 0; i < 4; i++) {
            // one square per quarter of the picture, so they never overlap
            int x = (i % 2) * W / 2 + random.nextInt(W / 2 - SQUARE);
            int y = (i / 2) * H / 2 + random.nextInt(H / 2 - SQUARE);
            g.setColor(COLORS[order[i]]);
            g.fillRect(x, y, SQUARE, SQUARE);
            answer[2 * order[i]] = x + SQUARE / 2;
            answer[2 * order[i] + 1] = y + SQUARE / 2;
        }
        for (String name : COLOR_NAMES) {
            title.append(name).append(' ');
        }
        return issue(answer, new JSONObject().put("image", png(image)).put("title", title.toString().trim()));
    }

    private static boolean tapsMatch(String points, int[] answer) {
        String[] taps = points.split(";");
        if (taps.length * 2 != answer.length) {
            return false;
        }
        for (int i = 0; i < taps.length; i++) {
            String[] xy = taps[i].split(",");
            if (Math.abs(Integer.parseInt(xy[0].trim()) - answer[2 * i]) > SQUARE / 2
                    || Math.abs(Integer.parseInt(xy[1].trim()) - answer[2 * i + 1]) > SQUARE / 2) {
                return false;
            }
        }
        return true;
    }

    private JSONObject issue(int[] answer, JSONObject result) throws Exception {
        String id = UUID.randomUUID().toString();
        answers.put(id, answer);
        lastAnswer = answer;
        return StubServer.ok(result.put("captcha_id", id));
    }

    private BufferedImage background() {
        BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(120 + random.nextInt(60), 160, 200));
        g.fillRect(0, 0, W, H);
        return image;
    }

    /** A seven-segment digit, so the picture needs no fonts. */
    private static void drawDigit(Graphics2D g, int digit, int x, int y) {
        int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] rects = {{2, 0, 14, 3}, {16, 2, 3, 12}, {16, 16, 3, 12}, {2, 28, 14, 3},
                {0, 16, 3, 12}, {0, 2, 3, 12}, {2, 14, 14, 3}};
        for (int s = 0; s < 7; s++) {
            if ((segments[digit] >> s & 1) != 0) {
                g.fillRect(x + rects[s][0], y + rects[s][1], rects[s][2], rects[s][3]);
            }
        }
    }

    private static String png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
