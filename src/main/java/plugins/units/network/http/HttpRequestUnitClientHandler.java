/*
 * Collects one HTTP response as it arrives on a Netty channel and hands it to an HttpRequestUnit.
 * The status, version and headers come from the response object, and content parts are buffered
 * until the last one arrives. The buffered parts are then joined into one ByteBuffer and passed to
 * gotFullResponse, and the channel is closed. Any pipeline exception is logged and also closes the
 * channel.
 */
package plugins.units.network.http;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.Structure;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class HttpRequestUnitClientHandler extends SimpleChannelInboundHandler<HttpObject> {
	/** The unit that receives the response. */
	private final HttpRequestUnit unit;

	/**
	 * Stays null when the response has no headers, and that null is passed on to the unit.
	 */
	private Structure headers;
	/**
	 * Holds retained content parts from each HttpContent message until the LastHttpContent message
	 * arrives.
	 */
	private ArrayList<ByteBuf> content = new ArrayList<>();
	HttpResponseStatus status;
	HttpVersion version;

	public HttpRequestUnitClientHandler(HttpRequestUnit _unit) {
		this.unit = _unit;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void channelRead0(ChannelHandlerContext _ctx, HttpObject _msg) {
		// A header name that repeats becomes a list: two Set-Cookie values are stored as one
		// ArrayList under that name.
		if (_msg instanceof HttpResponse) {
			HttpResponse response = (HttpResponse) _msg;
			this.status = response.status();
			this.version = response.protocolVersion();
			if(!response.headers().isEmpty()){
				headers = new Structure();
				for(String name: response.headers().names()){
					for(String value: response.headers().getAll(name)){
						if(headers.getMemberWithKey(name) != null){
							Object member = headers.getMemberWithKey(name);
							if(member instanceof ArrayList<?>){
								((ArrayList<Object>) member).add(value);
							}else{
								ArrayList<Object> newmember = new ArrayList<>();
								newmember.add(member);
								newmember.add(value);
								headers.addMember(name, newmember);
							}
						}else{
							headers.addMember(name, value);
						}
					}
				}
			}
		}

		if (_msg instanceof HttpContent) {
			HttpContent httpContent = (HttpContent) _msg;
			// The retain is needed because SimpleChannelInboundHandler releases the message once
			// channelRead0 returns; each part is released after it is copied.
			this.content.add(httpContent.content().retain());

			if (_msg instanceof LastHttpContent) {

				int totalsize = 0;
				for (ByteBuf _byteBuf : this.content) {
					totalsize += _byteBuf.readableBytes();
				}
				// For example, chunks of 100 and 28 readable bytes give a 128-byte buffer. After
				// filling, it is flipped so that its position is at the start of the content.
				ByteBuffer buff = ByteBuffer.allocate(totalsize);
				for (ByteBuf _byteBuf : this.content) {
					buff.put(_byteBuf.nioBuffer());
					_byteBuf.release();
				}
				buff.flip();

				unit.gotFullResponse(headers, buff, status.code(), version);

				// Closing completes the close future that execute is blocked on.
				_ctx.close();
			}
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext _ctx, Throwable _cause) {
		// Closing the channel here also wakes execute through the close listener.
		Logging.logException(_cause);
		_ctx.close();
	}
}
