/*
 * Sends one form-encoded HTTP POST off the main thread and hands the response text to a listener.
 * Callers add fields with AddField, register a PostListener with SetPostListener, then call GO.
 * doInBackground runs the request and stores the body in the response field, and onPostExecute
 * passes that field to the listener on the UI thread. OnFinish receives null when the status is
 * not 200 or the request throws. As an AsyncTask, each instance can run only once.
 */
package tw.ellaria.app.android;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class Post extends AsyncTask<String, Void, String> {

    PostListener postListener;
    String response;
    /**
     * Mirrors the fields as JSON for the request log only; it is never sent.
     */
    JSONObject jo = new JSONObject();
    String requestBody = "";
    String url;

    interface PostListener {
        void OnFinish(String s);
    }

    public Post(Context context, String url) { this.url = url; }

    @Override
    protected void onPreExecute() { super.onPreExecute(); }

    @Override
    protected String doInBackground(String... strings) {
        httpRequest();
        // The return value is ignored; the result travels through the response field instead.
        return "";
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        try {
            // A missing listener or any exception thrown by OnFinish is caught and only logged.
            postListener.OnFinish(response);
        } catch (Exception e) {
            Log.d(All.tag, "0926_1420=>" + e.toString());
        }
    }

    void AddField(String fieldName, String fieldValue) {
        try {
            // A separator goes in only after the first field: AddField("a","1") then
            // AddField("b","2") gives "a=1&b=2". Values are URL-encoded, a space as "%20".
            String ampersand = requestBody.equals("") ? "" : "&";
            requestBody += ampersand + fieldName + "=" + URLEncoder.encode(fieldValue, "UTF-8").replace("+", "%20");
            // put replaces an earlier value for the same name, while requestBody keeps both pairs.
            jo.put(fieldName, fieldValue);
        } catch (Exception e) {
            Log.d(All.tag, "2124=>" + e.toString());
        }
    }

    void httpRequest() {
        try {

            Log.d(All.tag, "0234=>" + requestBody);

            Log.d(All.tag, "Url=>" + url);
            Log.d(All.tag, "Request=>" + jo.toString());

            // 解決Send空白 問題
            requestBody = requestBody.replace("+", "%2B");

            // A form-encoded body decodes "+" as a space; AddField has already encoded every
            // "+", so the line above finds none.
            byte[] postData = requestBody.getBytes(StandardCharsets.UTF_8);

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            // Enabling output makes the connection send the body bytes written below.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            OutputStream os = conn.getOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            // The body is written and both streams are closed before getResponseCode, which
            // triggers the exchange.
            dos.write(postData);
            dos.flush();
            dos.close();
            os.close();

            StringBuilder result = new StringBuilder();

            // Only status 200 reads the body; each line gets "\n" appended, so a body "ok" becomes
            // "ok\n".
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {  //收成功訊息
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    result.append(line + "\n");
                }
                br.close();
                response = result.toString();
                Log.d(All.tag, "Response=>" + response);
            } else Log.d(All.tag, "0249=>" + conn.getResponseMessage());  //收到其他訊息

        } catch (Exception e) {
            Log.d(All.tag, "0240=>" + e.toString());
        }
    }

    void SetPostListener(PostListener listener) { this.postListener = listener; }

    /**
     * The url argument is not read by doInBackground, which uses the field.
     */
    void GO() { this.execute(url); }
}
