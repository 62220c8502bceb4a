/*
 * Volley request that sends files as a multipart/form-data body and passes the raw NetworkResponse
 * to the listener. Subclasses supply the parts by overriding getByteData. getBody writes each part
 * between boundary lines, and getBodyContentType announces the same boundary, so the two must
 * agree.
 */
package com.fenratix.posfinance;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

public class MultipartRequest extends Request<NetworkResponse> {
    /**
     * The value is fixed once per request instance, so the header and the body carry the same
     * boundary.
     */
    private final String boundary = "PosFinance" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> mListener;

    public MultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    // the files to send, by part name
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // Without an override, the body holds only the closing boundary.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                // Parts go out in the map's iteration order. For the key "image" with file a.jpg
                // of type image/jpeg, the part is the boundary line, a Content-Disposition line
                // naming image and a.jpg, a Content-Type line, a blank line, then the bytes and a
                // CRLF.
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart part = entry.getValue();
                    bos.write(("--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + part.getFileName() + "\"\r\n"
                            + "Content-Type: " + part.getType() + "\r\n\r\n").getBytes("UTF-8"));
                    bos.write(part.getContent());
                    bos.write("\r\n".getBytes("UTF-8"));
                }
            }
            // The closing delimiter has two trailing dashes and ends the body.
            bos.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The response passes through unchanged, with a cache entry built from its headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        // Volley calls this on the main thread after a success.
        mListener.onResponse(response);
    }

    public static class DataPart {
        private String fileName;
        private byte[] content;
        private String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            // The array is stored as given, not copied.
            this.content = content;
            this.type = type;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }

        public String getType() {
            return type;
        }
    }
}
