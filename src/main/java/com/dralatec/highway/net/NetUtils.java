package com.dralatec.highway.net;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import java.io.IOException;

public class NetUtils {

    /**
     * Posts the JSON to the URL.
     *
     * @return the server's response, its body already read
     * @throws IOException when the server can't be reached
     */
    public static HttpResponse post(JSONObject json, String url) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json.toString(), ContentType.APPLICATION_JSON));

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(post);
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
