/*
 * Handles one HTTP connection, collecting each request from the separate head and content messages
 * the decoder produces. On the head it converts the headers and query parameters into Structures,
 * storing repeated names as lists; each content chunk is retained and kept. On the last chunk it
 * stores the context and hands itself to the unit, which reads the fields and releases the chunks.
 * writeResponse later builds the full reply from the stored request and context.
 */
package plugins.units.network.http;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.Structure;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.cookie.DefaultCookie;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Typed to Object because the decoder emits request heads and content chunks as different message
 * types.
 */
public class HttpNettyUnitHandler extends SimpleChannelInboundHandler<Object> {

	HttpRequest request;
	/**
	 * Null when the current request has no headers; the same holds for uriParameter with no query
	 * parameters.
	 */
	Structure headers;
	Structure uriParameter;
	/**
	 * Holds retained chunks of the current request; gotRequest releases and clears them.
	 */
	ArrayList<ByteBuf> content = new ArrayList<>();
	final HttpNettyUnit unit;
	private LastHttpContent lastContent;
	/**
	 * Set when a request is complete and used by writeResponse to send on this connection.
	 */
	ChannelHandlerContext channelContext;


	public HttpNettyUnitHandler(final HttpNettyUnit _unit) {
		unit = _unit;
	}

	@Override
	public void channelReadComplete(final ChannelHandlerContext ctx) {
		// Flushes pending writes such as the 100 Continue, which is written without a flush.
		ctx.flush();
	}

	@Override
	protected void channelRead0(final ChannelHandlerContext ctx, final Object msg) {
		if (msg instanceof HttpRequest) {
			request = (HttpRequest) msg;
			// values of a previous request on the same connection must not carry over
			headers = null;
			uriParameter = null;
			// Answers Expect: 100-continue before the body arrives so the client goes on to send
			// it.
			if (HttpUtil.is100ContinueExpected(request)) {
				send100Continue(ctx);
			}

			final HttpHeaders the_headers = request.headers();
			if (!the_headers.isEmpty()) {
				headers = new Structure();
				for (final String name : the_headers.names()) {
					for (final String value: the_headers.getAll(name)) {
						// The first value is stored as a String; the second turns it into a list,
						// e.g. two Accept headers "a" and "b" become ["a", "b"], and later values
						// are appended.
						if (headers.getMemberWithKey(name) != null) {
							final Object member = headers.getMemberWithKey(name);
							if (member instanceof ArrayList) {
								@SuppressWarnings("unchecked")
								final ArrayList<Object> memberlist = (ArrayList<Object>) member;
								memberlist.add(value);
							} else {
								final ArrayList<Object> newmember = new ArrayList<>();
								newmember.add(member);
								newmember.add(value);
								headers.addMember(name, newmember);
							}
						} else {
							headers.addMember(name, value);
						}
					}
				}
			}

			// Parses the query part of the URI, e.g. "/x?a=1&a=2&b=3" gives a as ["1", "2"] and b
			// as "3".
			final QueryStringDecoder queryStringDecoder = new QueryStringDecoder(request.uri());
			final Map<String, List<String>> params = queryStringDecoder.parameters();
			if (!params.isEmpty()) {
				uriParameter = new Structure();
				for (Map.Entry<String, List<String>> p : params.entrySet()) {
					final String key = p.getKey();
					final List<String> vals = p.getValue();

					for (final String val : vals) {
						if (uriParameter.getMemberWithKey(key) != null) {
							final Object member = uriParameter.getMemberWithKey(key);
							if (member instanceof ArrayList) {
								@SuppressWarnings("unchecked")
								final ArrayList<Object> memberlist = (ArrayList<Object>) member;
								memberlist.add(val);
							} else {
								final ArrayList<Object> newmember = new ArrayList<>();
								newmember.add(member);
								newmember.add(val);
								uriParameter.addMember(key, newmember);
							}
						} else {
							uriParameter.addMember(key, val);
						}
					}
				}
			}
		}
		// Not an else-if: a message that is both a request head and content is handled by both
		// branches.
		if (msg instanceof HttpContent) {
			final HttpContent httpContent = (HttpContent) msg;
			// retain keeps the chunk alive after the base class releases the message when this
			// method returns.
			content.add(httpContent.content().retain());
			if (msg instanceof LastHttpContent) {
				lastContent = (LastHttpContent) msg;
				channelContext = ctx;
				// Runs on this connection's event loop thread, so the connection waits until the
				// workflow run for the request returns.
				unit.gotRequest(this);
			}
		}
	}



	void writeResponse(final HttpResponseStatus _status, final Structure _header, final Structure _cookies, final ByteBuffer _content, final String _contentType) {
		// Build the response object.


		final boolean keepAlive = HttpUtil.isKeepAlive(request);

		// Wraps the given buffer without copying its bytes.
		final ByteBuf cnt = Unpooled.wrappedBuffer(_content);

		final FullHttpResponse response = new DefaultFullHttpResponse(
				HttpVersion.HTTP_1_1, _status, cnt);
		response.headers().set(HttpHeaderNames.CONTENT_TYPE, _contentType);

		// Without keep-alive no Content-Length is set; the connection is closed after the write,
		// which marks the end of the body.
		if (keepAlive) {
			// Add 'Content-Length' header only for a keep-alive connection.
			response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
			// Add keep alive header.
			response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
		}
		if (!_header.isEmpty()) {
			// Collection values become repeated headers; any other value replaces the header,
			// including the Content-Type set above.
			_header.keySet().forEach(key -> {
				final Object value = _header.getMemberWithKey(key);
				if (value instanceof Collection) {
					((Collection)value).forEach(_o -> response.headers().add(key, _o.toString()));
				} else {
					response.headers().set(key, value.toString());
				}
			});
		}
		if (!_cookies.isEmpty()) {
			final ArrayList<DefaultCookie> the_cookies = new ArrayList<>();
			// Each member becomes a cookie named by its key with the value's toString; each
			// encoded string is added as its own Set-Cookie header.
			_cookies.keySet().forEach(key -> {
				final Object value = _cookies.getMemberWithKey(key);
				the_cookies.add(new DefaultCookie(key, value.toString()));
			});
			response.headers().add(HttpHeaderNames.SET_COOKIE, ServerCookieEncoder.STRICT.encode(the_cookies.toArray((new DefaultCookie[the_cookies.size()]))));
		}

		channelContext.writeAndFlush(response);

		if (!keepAlive) {
			// An empty write is flushed and the connection is closed once that write completes.
			channelContext.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
		}
	}

	private static void send100Continue(final ChannelHandlerContext ctx) {
		// Written without a flush; channelReadComplete flushes it.
		final FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE);
		ctx.write(response);
	}

	@Override
	public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
		// Any exception in this connection's pipeline is logged and the connection is closed.
		Logging.logException(cause);
		ctx.close();
	}
}
