/*
 * Sends one HTTP or HTTPS request per execute call and publishes the response on the unit's output
 * ports. execute parses the URL input, builds a Netty client pipeline, sends the request and
 * blocks until the channel closes and the semaphore is signalled. The pipeline's last handler,
 * HttpRequestUnitClientHandler, passes the assembled response back through gotFullResponse. A read
 * timeout instead calls timeout, which resets the outputs. Both paths, and any channel close,
 * signal the shared semaphore that execute waits on.
 */
package plugins.units.network.http;

import com.toolsonair.core.lib.BinarySemaphore;
import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.Structure;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ByteBufferPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.LongPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.StructurePort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.index.IndexPort;
import com.toolsonair.core.workflow.model.port.param.ByteBufferPortParam;
import com.toolsonair.core.workflow.model.port.param.IndexPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.LongPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.port.param.StructurePortParam;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.cookie.ClientCookieEncoder;
import io.netty.handler.codec.http.cookie.DefaultCookie;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;

@UnitPluginImpl(name = "HTTP Request", version = "1.0", uid = -8695718357407280800L)
@UnitDoc(doc = "Sends a HTTP request to a server and waits for a response")
public class HttpRequestUnit extends UnitPlugin {

	/**
	 * Uses the same number as the uid in the UnitPluginImpl annotation.
	 */
	protected static final long serialVersionUID = -8695718357407280800L;
	@StringPortParam(uid = "_srv", isInput = true, name = "URL")
	@PortDoc(doc = "The url to send a request to")
	public StringPort inputHost;
	@IndexPortParam(uid = "meth", isInput = true, name = "Method")
	@PortDoc(doc = "The Method used in the request (e.g.: GET, POST, PUT, ...)")
	public IndexPort inputMethod;
	@StructurePortParam(uid = "ihdr", isInput = true, name = "Headers")
	@PortDoc(doc = "Additional Headers")
	public StructurePort inputHeader;
	@StructurePortParam(uid = "icki", isInput = true, name = "Cookies")
	@PortDoc(doc = "Cookies in the request")
	public StructurePort inputCookies;
	@ByteBufferPortParam(isInput = true, name = "Content", uid = "cntn")
	@PortDoc(doc = "Content to be sent in the request")
	public ByteBufferPort inputContent;
	@StringPortParam(isInput = true, name = "Content Type", uid = "cntt")
	@PortDoc(doc = "The content-type")
	public StringPort inputContentType;
	@LongPortParam(isInput = true, name = "Timeout [ms]", uid = "timo", value=10000, minimum=0)
	@PortDoc(doc = "Timeout in milliseconds")
	public LongPort inputTimeout;

	@IntegerPortParam(isOutput = true, name = "Status", uid = "stat")
	@PortDoc(doc = "Status code of response")
	public IntegerPort outputStatus;
	@StringPortParam(isOutput = true, name = "Version", uid = "htvr")
	@PortDoc(doc = "Http version")
	public StringPort outputHttpVersion;
	@StructurePortParam(isOutput = true, name = "Headers", uid = "hedr")
	@PortDoc(doc = "All the Headers in the response")
	public StructurePort outputHeaders;
	@ByteBufferPortParam(isOutput = true, name = "Content", uid = "cont")
	@PortDoc(doc = "The content in the response")
	public ByteBufferPort outputContent;

	/**
	 * The Method port's item index picks from both arrays, so their entries must stay in the same
	 * order: index 1 is shown as "POST" and sends HttpMethod.POST.
	 */
	final String[] methodsNames = new String[] { "GET", "POST", "PUT", "DELETE" };
	final HttpMethod[] methods = new HttpMethod[] { HttpMethod.GET, HttpMethod.POST, HttpMethod.PUT,
			HttpMethod.DELETE };

	/**
	 * Signalled by timeout, gotFullResponse and the channel's close listener, and waited on at the
	 * end of execute.
	 */
	BinarySemaphore semaphore = new BinarySemaphore();

	static {
		// Turns off the logger for every Netty class in the process, not just this unit's
		// channels.
		Logger.getLogger("io.netty").setLevel(Level.OFF);
	}

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.NONE };
	}

	@Override
	public void setupPorts() {
		// Shows the method names in the Method port, so its selected index lines up with the
		// methods array.
		inputMethod.setItems(methodsNames);
	}

	@Override
	public void execute(Workflow _workflow) {
		URI uri = null;
		try {
			// An unparseable URL is logged, and execute returns without touching the outputs or
			// opening a connection.
			uri = new URI(inputHost.get());
		} catch (URISyntaxException _e) {
			Logging.logException(_e);
			return;
		}

		// Missing parts get defaults: "example.org/x" has no scheme and is treated as http, and a
		// URL without a host connects to 127.0.0.1.
		String scheme = uri.getScheme() == null ? "http" : uri.getScheme();
		String host = uri.getHost() == null ? "127.0.0.1" : uri.getHost();
		int port = uri.getPort();
		if (port == -1) {
			if ("http".equalsIgnoreCase(scheme)) {
				port = 80;
			} else if ("https".equalsIgnoreCase(scheme)) {
				port = 443;
			}
		}
		// This check comes after port defaulting, so an unsupported scheme such as ftp is rejected
		// here before any connection is made.
		if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
			error("Only HTTP(S) is supported.");
			return;
		}

		// Configure SSL context if necessary.
		final boolean ssl = "https".equalsIgnoreCase(scheme);
		// Only HTTPS needs a client SSL context; it is null for plain HTTP, and the pipeline setup
		// uses that null to skip TLS.
		final SslContext sslCtx;
		if (ssl) {
			try {
				sslCtx = SslContextBuilder.forClient().build();
			} catch (SSLException _e) {
				Logging.logException(_e);
				return;
			}
		} else {
			sslCtx = null;
		}

		// Configure the client.
		final int peerPort = port;
		// Each call gets its own event loop group, which the finally block shuts down on every
		// exit path.
		EventLoopGroup group = new NioEventLoopGroup();
		try {
			Bootstrap bootstrap = new Bootstrap();
			bootstrap.group(group).channel(NioSocketChannel.class)
					.handler(new ChannelInitializer<SocketChannel>() {
						@Override
						protected void initChannel(SocketChannel ch) throws Exception {
							ChannelPipeline p = ch.pipeline();
							// The timeout is read when the channel is set up; 0 adds no read
							// timeout handler, so execute waits for as long as the server keeps
							// the connection open.
							if (inputTimeout.get() > 0) {
								p.addLast(new ReadTimeoutHandler(inputTimeout.get(), TimeUnit.MILLISECONDS) {
									@Override
									protected void readTimedOut(ChannelHandlerContext ctx) throws Exception {
										// Clears the outputs and wakes execute before the parent
										// handler raises the read timeout, which leads to the
										// channel being closed.
										timeout();
										super.readTimedOut(ctx);
									}
								});
							}

							// Enable HTTPS if necessary. The peer's host and port give the server
							// name (SNI), and the certificate must name that host.
							if (sslCtx != null) {
								SslHandler tls = sslCtx.newHandler(ch.alloc(), host, peerPort);
								SSLParameters params = tls.engine().getSSLParameters();
								params.setEndpointIdentificationAlgorithm("HTTPS");
								tls.engine().setSSLParameters(params);
								p.addLast(tls);
							}

							// Order matters: TLS must sit below the HTTP codec, and the
							// decompressor must sit between the codec and the handler so the
							// handler sees decompressed content.
							p.addLast(new HttpClientCodec());

							// Automatic content decompression.
							p.addLast(new HttpContentDecompressor());

							// A new handler is created for each channel, so the response state it
							// collects never spans two requests.
							p.addLast(new HttpRequestUnitClientHandler(HttpRequestUnit.this));
						}
					});
			// Make the connection attempt.
			Channel ch = bootstrap.connect(host, port).sync().channel();

			String query = uri.getRawQuery();
			String weburi = (query == null || query.isEmpty()) ? uri.getRawPath() : uri.getRawPath() + '?' + query;

			// The buffer's readable bytes give Content-Length, so a 12-byte input sends
			// "Content-Length: 12".
			ByteBuf cnt = Unpooled.wrappedBuffer(inputContent.get());
			HttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, methods[inputMethod.get()], weburi,
					cnt);
			// These defaults come first, so a user header with the same name replaces them through
			// set.
			request.headers().set(HttpHeaderNames.HOST, host);
			request.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
			request.headers().set(HttpHeaderNames.ACCEPT_ENCODING, HttpHeaderValues.GZIP);
			request.headers().set(HttpHeaderNames.CONTENT_TYPE, inputContentType.get());
			request.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, cnt.readableBytes());
			// A collection value adds one header line per element, for example two Accept lines;
			// any other value replaces a header of that name.
			if (!inputHeader.get().isEmpty()) {
				Structure iheader = inputHeader.get();
				iheader.keySet().forEach((key) -> {
					Object value = iheader.getMemberWithKey(key);
					if (value instanceof Collection<?>) {
						((Collection<?>) value).forEach(_o -> request.headers().add(key, _o.toString()));
					} else {
						request.headers().set(key, value.toString());
					}
				});
			}
			// Runs after the user headers, so it replaces any Cookie header given there; each key
			// and value becomes one cookie in the encoded header.
			if (!inputCookies.get().isEmpty()) {
				Structure sCookies = inputCookies.get();
				ArrayList<DefaultCookie> cookies = new ArrayList<>();
				sCookies.keySet().forEach((key) -> {
					Object value = sCookies.getMemberWithKey(key);
					cookies.add(new DefaultCookie(key, value.toString()));
				});
				request.headers().set(HttpHeaderNames.COOKIE, ClientCookieEncoder.STRICT.encode(
						cookies.toArray(new DefaultCookie[cookies.size()])));
			}

			// A channel that closes without a full response (reset, TLS error, early close) signals
			// the semaphore too, so execute does not wait for a response that cannot come.
			ch.closeFuture().addListener(_f -> semaphore.notifyToWakeup());
			// The close listener is added before the write, so even a connection that fails right
			// after sending still wakes the final wait.
			ch.writeAndFlush(request);
			// Wait for the server to close the connection.
			ch.closeFuture().sync();

			// After the channel closes, this waits for the full response, a timeout or the close to
			// signal the semaphore.
			semaphore.waitForNotify();

		} catch (InterruptedException _e) {
			Logging.logException(_e);
		} finally {
			group.shutdownGracefully();
		}

	}

	/**
	 * Resets every output port so no data from an earlier run stays visible, then wakes execute.
	 */
	void timeout() {
		outputStatus.safeReset();
		outputHttpVersion.safeReset();
		outputHeaders.safeReset();
		outputContent.safeReset();
		semaphore.notifyToWakeup();
	}

	/**
	 * Called from the client handler once the last content part has been read; it sets the outputs
	 * first and fires the output trigger before waking execute.
	 */
	public void gotFullResponse(Structure _headers, ByteBuffer _content, int _status, HttpVersion _version) {
		outputStatus.set(_status);
		outputHttpVersion.set(_version.text());
		outputHeaders.set(_headers);
		outputContent.set(_content);
		setDefaultOutputTrigger();
		semaphore.notifyToWakeup();
	}

}
