/*
 * Runs a Netty TCP server on the Port input, puts each decoded client message on the Message
 * output, runs the workflow, and lets the workflow answer the client that sent the latest message.
 * startServer binds with a boss group that accepts connections and a worker group whose pipeline
 * holds the base decoder and a handler routing reads to onMessage and errors to onError. onMessage
 * records the sender's context in lastctx, which doSendResponse reads to write the response and
 * the delimiter. Any input change restarts the server while the unit is started, and stopServer
 * must release the port before startServer binds it again.
 */
package plugins.units.network.tcp;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ByteBufferPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.ByteBufferPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

@UnitDoc(doc="A TCP Server")
@UnitPluginImpl(name="TCP Server", uid=2234436719799213678L, version="1.0")
public class TCPServerNettyUnit extends AbstractNettyUnit implements Serializable {

    static {
        Logger.getLogger("io.netty").setLevel(Level.OFF);
    }

    /**
     * Delimiter choices: CR LF, LF or the empty string.
     */
    public static final String[] DELIMITER_VALUES = new String[] { "\r\n", "\n", "" };

    /**
     * Serial Version UID
     */
    protected static final long serialVersionUID = 2234436719799213678L;

    /**
     * Used as a plain monitor by the synchronized blocks, so messages from several client event
     * loops update the output and lastctx one at a time.
     */
    private final ReentrantLock lock = new ReentrantLock();

    public TCPServerNettyUnit() {
        super(4);
    }

    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] { UnitCategory.NETWORK };
    }

    @Override
    public boolean startUp(Workflow _workflow, long _delay) {
        // Binds the server in place of the base startUp; a failed bind makes startUp return false.
        return startServer();
    }

    @Override
    public boolean shutDown(Workflow _workflow) {
        stopServer();
        return super.shutDown(_workflow);
    }

    @PortDoc(doc="The network port to bind the server to. (Be aware that ports smaller than 1024 need sudo rights.)")
    @IntegerPortParam(isInput=true, name="Port", uid="port", minimum=0, maximum=65535, value=8000)
    public IntegerPort inputPort;

    @PortDoc(doc="Internal buffer size for server")
    @IntegerPortParam(isInput=true, name="Buffer Size", uid="bfsz", value=1024, minimum=128)
    public IntegerPort inputBuffersize;

    @PortDoc(doc="Incoming message from a TCP Client.")
    @ByteBufferPortParam(name = "Message", uid = "_msg", isOutput = true)
    public ByteBufferPort outputMessage;

    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private ChannelFuture serverFuture;
    /**
     * Volatile because network threads write it while workflow threads read it in execute and
     * doSendResponse.
     */
    private volatile ChannelHandlerContext lastctx;

    @Override
    public void execute(Workflow _workflow) {
        // The output trigger is set only once a client has sent a message and no error has
        // followed.
        if (lastctx != null) {
            setDefaultOutputTrigger();
        }
    }

    /*
     * (non-Javadoc)
     * @see Unit#setupPorts()
     */
    @Override
    public void setupPorts() {
        super.setupPorts();
        // Any input change restarts the server, though only Port and Buffer Size are read when it
        // starts.
        setInputValueChangeListener(_var -> {
            restartServer();
        });
    }

    /**
     * Left empty because getHandler is called per accepted channel, so a new decoder already
     * reaches later connections without a restart; open connections keep their old one.
     */
    @Override
    protected void decoderChanged() {
    }

    private void restartServer() {
        // Before startup nothing restarts, since startUp binds with the current input values
        // anyway.
        if (isStartedUp()) {
            stopServer();
            if (!startServer()) {
                error("could not start server");
            }
        }
    }

    private void stopServer() {
        if (serverFuture != null) {
            // The server channel is closed and waited for, so its port is free for a restart that
            // binds it right away; shutting down both groups closes the client channels.
            serverFuture.channel().close().syncUninterruptibly();
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();

            serverFuture = null;
            bossGroup = null;
            workerGroup = null;
        }
    }

    private boolean startServer() {
        // Each start creates fresh groups, because stopServer shuts the previous ones down and
        // they cannot be reused.
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
        try {
            ServerBootstrap b = new ServerBootstrap();
            b.group(bossGroup, workerGroup)
            .channel(NioServerSocketChannel.class)
            .childOption(ChannelOption.SO_KEEPALIVE, true)
            .childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel ch) throws Exception {
                    ChannelPipeline p = ch.pipeline();
                    // Each client connection gets its own decoder sized by Buffer Size, default
                    // 1024 and at least 128.
                    p.addLast(getHandler(inputBuffersize.get()));
                    p.addLast(new SimpleChannelInboundHandler<ByteBuf>() {

                        @Override
                        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
                            onMessage(ctx, msg);
                        }

                        @Override
                        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                            onError(cause);
                        }
                    });
                }
            });

            // sync waits for the bind and rethrows its failure, so a port in use lands in the
            // catch block.
            serverFuture = b.bind(inputPort.get()).sync();
            return true;
        } catch (Exception e) {
            Logging.logException(e);
            // stopServer skips a null serverFuture, so the groups of a failed bind are shut down here.
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            return false;
        }
    }

    /**
     * Runs on the event loop of whichever client sent the frame, so several clients may call it at
     * once.
     */
    private void onMessage(ChannelHandlerContext ctx, ByteBuf _msg) {
        synchronized (lock) {
            // The latest sender wins: a response always goes to the client whose message came
            // last.
            lastctx = ctx;

            // collect
            if (_msg.nioBufferCount() > 0) {
                // The buffer is released after channelRead0, so the port is given its own copy.
                outputMessage.set(ByteBuffer.wrap(ByteBufUtil.getBytes(_msg)));
            } else {
                outputMessage.setStringValue(_msg.toString(Charset.defaultCharset()));
            }

            // schedule
            getWorkflow().doExecute(this, true);
        }
    }

    private void onError(Throwable _e) {
        synchronized (lock) {
            // Cleared so that doSendResponse fails until another message arrives, rather than
            // writing to a client that raised an error.
            lastctx = null;
            outputMessage.safeReset();

            Logging.logException(new Exception(_e));

            // The workflow still runs after an error, now with Message reset and no client
            // context.
            getWorkflow().doExecute(this, true);
        }
    }

    @ExposedUnitFunction(name="Restart Server", uid="boot")
    public void doRestartServer(Unit _unit) {
        // Has no effect unless the unit is started up, yet the output trigger is set either way.
        restartServer();
        _unit.setDefaultOutputTrigger();
    }

    @ExposedUnitFunction(name="Send Response", uid="resp")
    public void doSendResponse(Unit _unit, @ByteBufferPortParam(name="Response", uid="rmsg") ByteBuffer _msg) {
        // Read once, since a client error on a network thread may clear it meanwhile.
        final ChannelHandlerContext ctx = lastctx;
        if (ctx == null) {
            fatal("no channel context");
            return;
        }

        final byte[] bytes = ByteBufferPort.getBytes(_msg);
        // The bytes are sent as given, then the delimiter follows in the same flush.
        ctx.write(Unpooled.wrappedBuffer(bytes));
        // The delimiter is taken from the base class, so a client framing on the same delimiter
        // sees one complete response.
        ctx.writeAndFlush(getDelimiterAsBuf());
        _unit.setDefaultOutputTrigger();
    }

}
