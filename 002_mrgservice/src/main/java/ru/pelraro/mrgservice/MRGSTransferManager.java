package ru.pelraro.mrgservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;

/**
 * Sends the library's requests to the game's server. Each added request schedules a send on the
 * library's background thread, which POSTs the whole buffer as one JSON array to the "serverUrl"
 * setting; what could not be sent stays for the next send. The server answers
 * {"answers": [{"advertisingId", "slider", "data"}, ...]}, and each answer goes, on the UI thread,
 * to the MRGSAdvertImpl registered with that advertising id.
 */
public class MRGSTransferManager {

    private static final List<MRGSMap> _buffer = new ArrayList<>();
    private static final Map<Integer, WeakReference<MRGSAdvertImpl>> _adverts = new ConcurrentHashMap<>();

    public static void addToSendingBuffer(MRGSMap request) {
        synchronized (_buffer) {
            _buffer.add(request);
        }
        MRGSThreadUtil.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                send();
            }
        });
    }

    /**
     * Check answers for this advertising id go to advert; it is held weakly.
     */
    public static void registerAdvert(int advertisingId, MRGSAdvertImpl advert) {
        _adverts.put(advertisingId, new WeakReference<>(advert));
    }

    /**
     * Runs on the one background thread only, so the buffer's first entries are still the ones
     * sent when they are removed.
     */
    private static void send() {
        List<MRGSMap> requests;
        synchronized (_buffer) {
            if (_buffer.isEmpty()) {
                return;
            }
            requests = new ArrayList<>(_buffer);
        }
        String answer;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(MRGService.instance()._serverUrl).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(MRGSJson.toJson(requests).toString().getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() != 200) {
                MRGSLog.error("MRGSTransferManager server answered " + connection.getResponseCode());
                return;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            MRGSStreamUtils.copy(in, bytes);
            in.close();
            answer = bytes.toString("UTF-8");
        } catch (IOException e) {
            MRGSLog.error("MRGSTransferManager can not send, keeps " + requests.size() + " requests: " + e);
            return;
        }
        synchronized (_buffer) {
            _buffer.subList(0, requests.size()).clear();
        }
        for (Object item : (List<?>) MRGSJson.mapWithString(answer).valueForKey("answers")) {
            final MRGSMap check = (MRGSMap) item;
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    WeakReference<MRGSAdvertImpl> advert = _adverts.get((Integer) check.valueForKey("advertisingId"));
                    if (advert != null && advert.get() != null) {
                        advert.get().processContentCheck((MRGSMap) check.valueForKey("data"), (Boolean) check.valueForKey("slider"));
                    }
                }
            });
        }
    }
}
