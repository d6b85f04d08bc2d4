package com.rentedex.changting.nanohttpd;

import android.content.Context;
import android.content.res.AssetManager;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MyHTTPServer extends NanoHTTPD {
    private static final String HTTP_IP = "127.0.0.1";
    private static final Integer HTTP_PORT = 8080;
    private static final String TAG = "MyHTTPServer";
    /**
     * Set only when the instance is first created; contexts passed to later getInstance calls are
     * ignored.
     */
    private static Context mContext;

    public MyHTTPServer(String hostname, int port) {
        super(hostname, port);
    }

    /**
     * volatile lets the double-checked locking in getInstance see a fully constructed instance
     * from another thread.
     */
    private static volatile MyHTTPServer myNanoHttpdServer;

    //获取线程安全的单例
    public static MyHTTPServer getInstance(Context context) {
        if (myNanoHttpdServer == null) {
            synchronized (MyHTTPServer.class) {
                if (myNanoHttpdServer == null) {
                    myNanoHttpdServer = new MyHTTPServer(HTTP_IP, HTTP_PORT);
                    mContext = context;
                }
            }
        }
        return myNanoHttpdServer;
    }
    /**
     * Static shortcut for a 200 text/html response with the given body.
     */
    public static Response newFixedLengthResponse(String msg) {
        return newFixedLengthResponse(Response.Status.OK, "text/html", msg);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        System.out.println("####MyWebServer:"+uri);

        // Drops the leading slash so the path is relative to the assets root, for example
        // "/js/app.js" becomes "js/app.js".
        String filePath = uri.substring(1);
        if (uri.equals("/")){
            filePath = "index.html";
        }
        boolean isPlainTextFlag=true;
        String mimeType = "text/html";
        // Matching uses contains and runs in this order, so the first hit wins: "data.json"
        // matches ".js" and is served as text/javascript.
        if (filePath.contains(".html") || filePath.contains(".htm")){
            mimeType = "text/html";
        }else if (filePath.contains(".js") ){
            mimeType = "text/javascript";
        }else if ( filePath.contains(".css") ){
            mimeType = "text/css";
        }else if ( filePath.contains(".gif") ){
            mimeType = "image/gif";
            isPlainTextFlag=false;
        }else if ( filePath.contains(".jpeg") || filePath.contains(".jpg") ){
            mimeType = "image/jpeg";
            isPlainTextFlag=false;
        }else if ( filePath.contains(".png") ) {
            mimeType = "image/png";
            isPlainTextFlag=false;
        }else if ( filePath.contains(".hdr") || filePath.contains(".glb") ) {
            //.hdr文件通用的MIME类型为application/octet-stream
            mimeType = "application/octet-stream";
            isPlainTextFlag=false;
        }else{
            // unknown file types fall back to the index page
            filePath = "index.html";
        }
        // Text files are rebuilt with "\r\n" after every line, including the last one, so line
        // endings in the response may differ from the asset.
        if (isPlainTextFlag){
            String content = "";
            try {
                AssetManager assets =  mContext.getAssets();
                InputStream inputStream = assets.open(filePath);

                //按行读取文件
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream));
                String line = "";
                while((line = bufReader.readLine()) != null){
                    content += line + "\r\n";
                }
                bufReader.close();


            } catch (IOException e) {
                e.printStackTrace();
            }
            // If the asset cannot be opened, content stays empty and the response is still 200.
            return responseCORS(newFixedLengthResponse(Response.Status.OK, mimeType, content));
        }else{
            try {
                AssetManager assets =  mContext.getAssets();
                InputStream inputStream = assets.open(filePath);
                // The stream length is taken from available() and passed as the fixed content
                // length.
                return responseCORS(newFixedLengthResponse(Response.Status.OK, mimeType, inputStream,inputStream.available()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when a binary asset fails to open; it returns an empty 200 body with the
        // chosen MIME type.
        return responseCORS(newFixedLengthResponse(Response.Status.OK, mimeType, ""));
    }

    /**
     * Adds headers that let pages from any origin read the response, using POST, GET or OPTIONS
     * with the listed request headers.
     */
    private Response responseCORS(Response res) {
        res.addHeader("Access-Control-Allow-Origin", "*");
        res.addHeader("Access-Control-Allow-Methods", "POST,GET,OPTIONS");
        res.addHeader("Access-Control-Allow-Credentials", "true");
        res.addHeader("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept");
        return res;
    }
}
