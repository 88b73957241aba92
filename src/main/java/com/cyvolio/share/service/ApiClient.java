package com.cyvolio.share.service;

import android.os.Handler;
import android.util.Log;

import com.cyvolio.share.util.CommonUtils;
import com.cyvolio.share.util.CryptoUtil;
import com.cyvolio.share.util.Logger;
import com.cyvolio.share.util.RequestBuilder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    private static Logger logger = new Logger(ApiClient.class);
    private static String serverUrl = "http://share-api.example/cloudShare?encrypt=1";
    public static String userAgent = "CLIENT_ID_PLACEHOLDER";

    public static class ApiResponse {
        public int rtnCode = -1;
        public JSONObject json;

        public ApiResponse(String jsonString) {
            try {
                json = new JSONObject(jsonString);
                rtnCode = json.getInt("rtn_code");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ApiResponse(int errorCode) {
            this.rtnCode = errorCode;
        }
    }

    public static ApiResponse postRequest(String requestData) {

        if (!CommonUtils.isDownloadServiceRunning())
            return new ApiResponse(-1024);

        Log.d("DataEngine", "request jsonData=" + requestData);

        String responseString;

        byte[] key;
        byte[] encryptedData;

        try {
            byte[] gzipData = CommonUtils.gzipCompress(requestData.getBytes("utf-8")); // gzip
                                                                                       // compress
            key = CommonUtils.md5Digest(userAgent.getBytes("utf-8")); // md5
            encryptedData = CryptoUtil.encryptAes(key, gzipData);
        } catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse(1032);
        }

        URL url;
        try {
            url = new URL(serverUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return new ApiResponse(1027);
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
            return new ApiResponse(1028);
        }

        connection.setConnectTimeout(8000);
        connection.setReadTimeout(10000);

        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Charset", "UTF-8");
        connection.setRequestProperty("accept-encoding", "gzip");
        connection.setRequestProperty("content-encoding", "gzip");
        connection.setRequestProperty("User-Agent", "Mozilla/4.0");
        connection.setRequestProperty("Cookie", "TE=" + userAgent);
        connection.setRequestProperty("Content-Length", Integer.toString(encryptedData.length));

        // Send POST output.
        try {
            connection.setRequestMethod("POST");
        } catch (ProtocolException e) {
            e.printStackTrace();
            return new ApiResponse(1029);
        }
        try {
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.write(encryptedData);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return new ApiResponse(1030);
        }

        InputStream is;
        try {
            is = connection.getInputStream();
        } catch (IOException e) {
            connection.disconnect();
            e.printStackTrace();
            return new ApiResponse(1034);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int byteRead = 0;
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                byteRead = is.read(buffer, 0, buffer.length);
                if (byteRead > 0) {
                    baos.write(buffer, 0, byteRead);
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] dataReceived = baos.toByteArray();
        try {
            byte[] decryptData = CryptoUtil.decryptAes(key, dataReceived);
            responseString = CommonUtils.gzipDecompressToString(decryptData);
        } catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse(1033);
        }

        try {
            baos.flush();
            baos.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        connection.disconnect();

        ApiResponse rtn = new ApiResponse(responseString.toString());

        Log.d("DataEngine", "response data=" + responseString.toString());

        return rtn;
    }

    public static void addFluxCard(final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int resCode;
                try {
                    String reqData = new RequestBuilder().withUserId().withCommand("add_flux_card_req")
                            .with("flux", Long.toString(100L * 1024 * 1024 * 1024)).with("valid_time", Integer.toString(31))
                            .with("sequence", Integer.toString(1))// 期望获取的流量包数目
                            .with("property", Integer.toString(0))// 0 表示包月流量，1 表示永久流量
                            .with("business_flag", Integer.toString(17))
                            .toJsonString();
                    ApiResponse response = ApiClient.postRequest(reqData);

                    if (response.rtnCode != 0) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        response = ApiClient.postRequest(reqData);
                    }

                    if (response.rtnCode != 0) {
                        resCode = response.rtnCode;
                    } else {
                        if (response.json.getInt("sequence") == 1) {
                            resCode = 0;
                        } else {
                            resCode = -1022;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    resCode = -1023;
                }

                if (handler != null) {
                    handler.obtainMessage(19900240, resCode, resCode).sendToTarget();
                }
            }
        }).start();
    }
}
