/* Stand-in for the IntelliJ Platform: a handler of /api/<service name> on the built-in server. */
package org.jetbrains.ide;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.IOException;

public abstract class RestService {

    protected abstract String getServiceName();

    /** Sends the response itself and returns null, or returns an error message. */
    public abstract String execute(QueryStringDecoder urlDecoder, FullHttpRequest request, ChannelHandlerContext context) throws IOException;

    /** Host: handles the request when its path is this service's; false otherwise. */
    public boolean process(QueryStringDecoder urlDecoder, FullHttpRequest request, ChannelHandlerContext context) throws IOException {
        if (!urlDecoder.path().equals("/api/" + getServiceName())) return false;
        if (execute(urlDecoder, request, context) != null) sendStatus(HttpResponseStatus.BAD_REQUEST, false, context.channel());
        return true;
    }

    protected static void sendOk(FullHttpRequest request, ChannelHandlerContext context) {
        sendStatus(HttpResponseStatus.OK, HttpUtil.isKeepAlive(request), context.channel());
    }

    public static void sendStatus(HttpResponseStatus status, boolean keepAlive, Channel channel) {
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status);
        HttpUtil.setContentLength(response, 0);
        HttpUtil.setKeepAlive(response, keepAlive);
        if (keepAlive) channel.writeAndFlush(response);
        else channel.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }
}
