/*
 * Answers the JSON-array POSTs that MRGSTransferManager sends and serves campaign files by path.
 * start must run before url, filesUrl or stop, because each of them reads the server that start
 * creates. Each request and action is recorded from the HTTP server's own thread into
 * copy-on-write lists, so a run can read actions() and requests() while requests are still
 * arriving.
 */
package local.gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's server, which is not to be had here: a small HTTP server on 127.0.0.1
 * at a free port. It records every request it gets (a POST of a JSON array of
 * {"GET": {"action"}, "POST": {fields}}) and answers {"answers": [{"advertisingId", "slider",
 * "data"}]}: an "advertisingCheck" with the first campaign of the adverts folder (with onlyVideo
 * the first video one) or, with slider, a slider of all campaigns; an "advertisingTestCheck" with
 * the campaign named campaignId. The folder holds one sub-folder per campaign, named by its id,
 * with landscape.png, portrait.png and optionally video.mp4; a settings.json there is merged into
 * the campaign (the folder's own settings.json into the slider). Files are served under
 * /files/<campaign id>/<name>, and their md5 is computed when a check is answered.
 */
public class GameServer {

    private final File folder;
    private final List<String> actions = new CopyOnWriteArrayList<>();
    private final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public GameServer(File advertsFolder) {
        folder = advertsFolder;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.createContext("/files/", this::serveFile);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String filesUrl() {
        return url() + "files/";
    }

    public List<String> actions() {
        return actions;
    }

    public List<JSONObject> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            JSONArray sent = new JSONArray(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONArray answers = new JSONArray();
            for (int i = 0; i < sent.length(); i++) {
                JSONObject request = sent.getJSONObject(i);
                JSONObject post = request.getJSONObject("POST");
                String action = request.getJSONObject("GET").getString("action");
                requests.add(request);
                actions.add(action);
                boolean slider = post.optBoolean("slider") && action.equals("advertisingCheck");
                List<File> dirs = campaignDirs();
                JSONObject data = null;
                if (slider && !dirs.isEmpty()) {
                    JSONArray campaigns = new JSONArray();
                    for (File dir : dirs) {
                        campaigns.put(campaign(dir));
                    }
                    data = merge(new JSONObject().put("id", "slider").put("clickInSeconds", 0).put("campaigns", campaigns), folder);
                }
                for (File dir : dirs) {
                    if (data == null && (action.equals("advertisingCheck") && (!post.optBoolean("onlyVideo") || new File(dir, "video.mp4").exists())
                            || action.equals("advertisingTestCheck") && dir.getName().equals(post.optString("campaignId")))) {
                        data = campaign(dir);
                    }
                }
                if (data != null) {
                    answers.put(new JSONObject().put("advertisingId", post.getInt("advertisingId")).put("slider", slider).put("data", data));
                }
            }
            answer.put("answers", answers);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath().substring("/files/".length()));
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private List<File> campaignDirs() {
        File[] dirs = folder == null ? new File[0] : folder.listFiles(File::isDirectory);
        Arrays.sort(dirs);
        return Arrays.asList(dirs);
    }

    private static JSONObject campaign(File dir) throws JSONException, IOException {
        String id = dir.getName();
        boolean video = new File(dir, "video.mp4").exists();
        JSONObject campaign = new JSONObject().put("id", id).put("type", video ? "video" : "image")
                .put("link", "https://game.example/campaign/" + id).put("skipSeconds", 0).put("clickInSeconds", 0);
        putFile(campaign, dir, "landscapeImage", "landscape.png");
        putFile(campaign, dir, "portraitImage", "portrait.png");
        if (video) {
            putFile(campaign, dir, "video", "video.mp4");
        }
        return merge(campaign, dir);
    }

    private static void putFile(JSONObject campaign, File dir, String key, String name) throws JSONException, IOException {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(dir, name).toPath()));
            campaign.put(key + "Url", dir.getName() + "/" + name).put(key + "Hash", String.format("%032x", new BigInteger(1, md5)));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject merge(JSONObject into, File dir) throws JSONException, IOException {
        File settings = new File(dir, "settings.json");
        if (settings.isFile()) {
            JSONObject values = new JSONObject(new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                into.put(key, values.get(key));
            }
        }
        return into;
    }
}
