/*
 * Runs a Netty HTTP server for the lifetime of the unit and turns each incoming request into one
 * workflow run. startUp binds the listening channel, optionally with TLS from a self-signed
 * certificate, and gives each connection its own HttpNettyUnitHandler. When a handler holds a
 * complete request it calls gotRequest, which copies the request into the output ports and runs
 * the workflow while requestHandler is set. During that run, other units call the exposed Send
 * Response function, which writes the reply through that handler. shutDown stops the event loop
 * groups and clears the fields so a later startUp can build them again.
 */
package plugins.units.network.http;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.Structure;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.ByteBufferPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.StructurePort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.ByteBufferPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.port.param.StructurePortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.nio.ByteBuffer;
import java.security.cert.CertificateException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

@UnitDoc(doc = "A HTTP server with netty")
@UnitPluginImpl(name = "HTTP Server", version = "1.0", uid = -9127518509410777781L)
public class HttpNettyUnit extends UnitPlugin {

	/**
	 * Holds the same number as the uid in the UnitPluginImpl annotation.
	 */
	protected static final long serialVersionUID = -9127518509410777781L;

	static {
		// Turns off java.util.logging output for these Netty logger names; it runs once, when the
		// class is loaded.
		Logger.getLogger("io.netty").setLevel(Level.OFF);
		Logger.getLogger("io.netty.channel").setLevel(Level.OFF);
		Logger.getLogger("io.netty.channel.nio").setLevel(Level.OFF);
		Logger.getLogger("io.netty.channel.nio.NioEventLoop").setLevel(Level.OFF);
		Logger.getLogger("io.netty.**").setLevel(Level.OFF);
		Logger.getLogger("io.netty.allocator").setLevel(Level.OFF);
		Logger.getLogger("io.netty.buffer.PoolThreadCache").setLevel(Level.OFF);
		Logger.getLogger("io.netty.handler").setLevel(Level.OFF);
		Logger.getLogger("io.netty.handler.logging").setLevel(Level.OFF);
		Logger.getLogger("io.netty.handler.logging.LoggingHandler").setLevel(Level.OFF);
	}

	/**
	 * Accepted range is 0 to 65535; the default is 8080.
	 */
	@PortDoc(doc = "The Network port to bind to. (Be aware that ports smaller than 1024 need sudo rights.)")
	@IntegerPortParam(name = "Port", uid = "port", isInput = true, minimum = 0, maximum = 65535, value = 8080)
	public IntegerPort inputPort;

	@PortDoc(doc = "use a self-signed SSL certificate")
	@BooleanPortParam(name = "use SSL", uid = "bssl", isInput = true)
	public BooleanPort inputDoSSL;

	@PortDoc(doc = "The Hostname as in the headers of the http-request")
	@StringPortParam(name = "Hostname", uid = "hstn", isOutput = true)
	public StringPort outputHostName;

	@PortDoc(doc = "The request URI")
	@StringPortParam(name = "URI", uid = "uri_", isOutput = true)
	public StringPort outputUri;

	@PortDoc(doc = "The Method of the request (e.g.: GET, POST, PUT, ...)")
	@StringPortParam(name = "Method", uid = "meth", isOutput = true)
	public StringPort outputMethod;

	@PortDoc(doc = "Http version")
	@StringPortParam(name = "Version", uid = "htvr", isOutput = true)
	public StringPort outputHttpVersion;

	@PortDoc(doc = "All the headers in the request")
	@StructurePortParam(name = "Headers", uid = "hedr", isOutput = true)
	public StructurePort outputHeader;

	@PortDoc(doc = "All the paramters")
	@StructurePortParam(name = "Parameter", uid = "para", isOutput = true)
	public StructurePort outputParams;

	@PortDoc(doc = "The Content of the request")
	@ByteBufferPortParam(name = "Content", uid = "cont", isOutput = true)
	public ByteBufferPort outputContent;

	/**
	 * bossGroup accepts connections and workerGroup handles their IO; startUp sets both, shutDown
	 * clears them.
	 */
	EventLoopGroup bossGroup;
	EventLoopGroup workerGroup;
	Channel ch;
	/**
	 * Serializes gotRequest across worker threads so that only one request owns requestHandler and
	 * the output ports at a time.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	@Override
	public void setupPorts() {
	}

	public HttpNettyUnit() {
		super(4);
	}

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.NONE };
	}

	@Override
	public boolean startUp(final Workflow _workflow, final long _delay) {

		try {
			final SslContext sslCtx;
			// A new self-signed certificate and key are generated on every startUp.
			if (inputDoSSL.get()) {
				final SelfSignedCertificate ssc = new SelfSignedCertificate();
				sslCtx = SslContextBuilder.forServer(ssc.certificate(), ssc.privateKey()).build();
			} else {
				sslCtx = null;
			}

			// The boss group uses one thread; the worker group uses Netty's default thread count.
			bossGroup = new NioEventLoopGroup(1);
			workerGroup = new NioEventLoopGroup();
			final ServerBootstrap b = new ServerBootstrap();
			b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).handler(new LoggingHandler(LogLevel.INFO))
					.childHandler(new ChannelInitializer<SocketChannel>() {
						@Override
						protected void initChannel(final SocketChannel ch) throws Exception {
							final ChannelPipeline p = ch.pipeline();

							// The TLS handler goes first so that the HTTP decoder receives
							// decrypted bytes.
							if (sslCtx != null) {
								p.addLast(sslCtx.newHandler(ch.alloc()));
							}
							// No aggregator is added; the handler collects the content chunks
							// itself.
							p.addLast(new HttpRequestDecoder());
							p.addLast(new HttpResponseEncoder());
							p.addLast(new HttpNettyUnitHandler(HttpNettyUnit.this));
						}
					});

			// sync blocks until the bind completes; ch is the listening server channel, not a
			// client connection.
			ch = b.bind(inputPort.get()).sync().channel();

			info("Open your web browser and navigate to " + (inputDoSSL.get() ? "https" : "http") + "://127.0.0.1:" + inputPort.get() + '/');

			return true;
		} catch (CertificateException | InterruptedException | SSLException _e) {
			Logging.logException(_e);
		}

		return false;
	}

	@Override
	public boolean shutDown(final Workflow _workflow) {
		if (ch != null) {
			ch.closeFuture();
		}
		// shutdownGracefully stops the groups asynchronously; the fields are then nulled so a
		// later startUp creates fresh ones.
		bossGroup.shutdownGracefully();
		workerGroup.shutdownGracefully();
		ch = null;
		bossGroup = null;
		workerGroup = null;
		return super.shutDown(_workflow);
	}

	/**
	 * Non-null only while gotRequest runs the workflow; execute and doSendResponse use it to tell
	 * whether a request is in progress.
	 */
	HttpNettyUnitHandler requestHandler;

	@Override
	public void execute(final Workflow _workflow) {
		// The trigger fires only on runs that happen while a request is being handled.
		if (requestHandler != null) {
			setDefaultOutputTrigger();
		}
	}

	/**
	 * Called from a connection's event loop thread once the last content chunk has arrived;
	 * synchronizing on the lock object makes requests from different connections take turns.
	 */
	void gotRequest(final HttpNettyUnitHandler _handler) {
		synchronized (lock) {
			requestHandler = _handler;

			outputHostName.set(requestHandler.request.headers().get(HttpHeaderNames.HOST));
			outputUri.set(requestHandler.request.uri());
			outputMethod.set(requestHandler.request.method().name());
			outputHttpVersion.set(requestHandler.request.protocolVersion().text());
			outputHeader.set(requestHandler.headers);
			outputParams.set(requestHandler.uriParameter);

			// The chunk sizes are summed first so one buffer fits everything, e.g. chunks of 10
			// and 5 readable bytes give a 15-byte buffer.
			int totalsize = 0;
			for (final ByteBuf _byteBuf : requestHandler.content) {
				totalsize += _byteBuf.readableBytes();
			}
			final ByteBuffer content_buffer = ByteBuffer.allocate(totalsize);
			for (final ByteBuf _byteBuf : requestHandler.content) {
				// put copies the readable bytes, and release balances the retain done by the
				// handler when it stored the chunk.
				content_buffer.put(_byteBuf.nioBuffer());
				_byteBuf.release();
			}
			// the buffers are released, the next request on this connection starts empty
			requestHandler.content.clear();
			outputContent.set(content_buffer);
			setDefaultOutputTrigger();
			// requestHandler stays set until this run returns, so a Send Response issued during
			// the run reaches this request; one issued afterwards finds null and only logs an
			// error.
			getWorkflow().doExecute(this, true);

			requestHandler = null;
		}
	}

	/**
	 * Exposed to other units; _unit is the caller, and its default output trigger is fired after
	 * the response has been written.
	 */
	@ExposedUnitFunction(name = "Send Response", uid = "sres")
	public void doSendResponse(Unit _unit, @StructurePortParam(name = "Header", uid = "head") final Structure _header, @StructurePortParam(name = "Cookies", uid = "cook") final Structure _cookies, @IntegerPortParam(name = "Status", uid = "stat", minimum = 100, value = 200) final int _status, @ByteBufferPortParam(name = "Content", uid = "cont") final ByteBuffer _content, @StringPortParam(name = "Content Type", uid = "cntt", value = "text/plain; charset=UTF-8") final String _contentType) {
		// A response needs an active request and a connection that is still open.
		if (requestHandler != null && requestHandler.channelContext.channel().isOpen()) {
			try {
				// An IllegalArgumentException from building the status or writing the response is
				// logged, and the caller's trigger is then not fired.
				final HttpResponseStatus status = HttpResponseStatus.valueOf(_status);
				requestHandler.writeResponse(status, _header, _cookies, _content, _contentType);
				_unit.setDefaultOutputTrigger();
			} catch (final IllegalArgumentException _e) {
				Logging.logException(_e);
			}

		} else {
			error("error: no request handler");
		}
	}
}
