/*
 * Connects to a TCP server with Netty, sends messages and hands each reply either to a waiting
 * request or to the Message output, which then runs the workflow. connect builds a new event loop
 * group and bootstrap on every call. Its pipeline runs the base decoder, then a handler that
 * routes reads to onMessage and errors to onError and keeps the Connected output current. doSend
 * and doRequest connect again when the channel is closed, then write the bytes followed by the
 * delimiter. doRequest publishes a ResponseFuture in the volatile responseFuture field before
 * writing, and onMessage completes and clears it on the network thread while the request thread
 * waits with a timeout.
 */
package plugins.units.network.tcp;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.ByteBufferPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.ByteBufferPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.LongPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import io.netty.bootstrap.Bootstrap;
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
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

@UnitDoc(doc="A TCP Client")
@UnitPluginImpl(name="TCP Client", uid=-329738621343316605L, version="1.0")
public class TCPClientNettyUnit extends AbstractNettyUnit implements Serializable {

    static {
        // Turns off the io.netty java.util.logging logger when the class loads; child loggers
        // without a level of their own inherit this.
        Logger.getLogger("io.netty").setLevel(Level.OFF);
    }

    /**
	 * Serial Version UID
	 */
	protected static final long serialVersionUID = -329738621343316605L;

	/**
	 * Used as a plain monitor by the synchronized blocks, which keep responseFuture updates,
	 * output writes and workflow runs from interleaving.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	public TCPClientNettyUnit() {
	    super(4);
    }

    @Override
    public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.NETWORK };
	}

    @Override
    public boolean startUp(Workflow _workflow, long _delay) {
        return super.startUp(_workflow, _delay);
    }

    @Override
    public boolean shutDown(Workflow _workflow) {
        // The connection is closed before the base shutdown so the event loop threads do not
        // outlive the workflow.
        disconnect();
        return super.shutDown(_workflow);
    }

    @PortDoc(doc="IP Address of server to connect to")
	@StringPortParam(isInput=true, name="IP Address", uid="ipad")
	public StringPort inputIPAddress;

    @PortDoc(doc="Port number of server")
	@IntegerPortParam(isInput=true, name="Port", uid="port", value=8000, minimum=0, maximum=65535)
	public IntegerPort inputPort;

    @PortDoc(doc="Internal buffer size for client")
	@IntegerPortParam(isInput=true, name="Buffer Size", uid="bfsz", value=1024, minimum=128)
	public IntegerPort inputBuffersize;

	@PortDoc(doc="Connect Timeout. Maximum amount of milliseconds to wait for a conntection to a host.")
	@IntegerPortParam(isInput=true, name="Connect Timeout [ms]", uid="timo", minimum=0, value=1000)
	public IntegerPort inputTimeout;

	@PortDoc(doc="Connected flag")
	@BooleanPortParam(isOutput=true, name="Connected", uid="coed")
	public BooleanPort outputIsConnected;

	@PortDoc(doc="Response Message from Server.")
	@ByteBufferPortParam(isOutput=true, name="Message", uid="omsg")
	public ByteBufferPort outputMessage;

	ChannelGroup allChannels;
	private ChannelFuture clientFuture;
	private EventLoopGroup workerGroup;
	private boolean doCloseOnConnect;

	/**
	 * Does no work of its own: replies arrive through onMessage, which sets the trigger and runs
	 * the workflow itself.
	 */
	@Override
	public void execute(Workflow _workflow) {
        setDefaultOutputTrigger();
	}

	/*
	 * (non-Javadoc)
	 * @see Unit#setupPorts()
	 */
	@Override
    public void setupPorts() {
	    super.setupPorts();
        // Address, port and buffer size are all read in connect, so a change only takes effect
        // through a new connection.
        setValueChangeListener(inputIPAddress, _var -> {
            reconnect();
        });
        setValueChangeListener(inputPort, _var -> {
            reconnect();
        });
        setValueChangeListener(inputBuffersize, _var -> {
            reconnect();
        });
	}

    @Override
    protected void decoderChanged() {
        reconnect();
    }

    /**
     * Only an open connection is renewed; with no open channel, new values wait for the next
     * Connect, Send or Request. Setting doCloseOnConnect keeps connect from returning early on the
     * open channel.
     */
    private void reconnect() {
        if (isOpen()) {
            doCloseOnConnect = true;
            connect();
        }
    }

    private boolean isOpen() {
        // A future whose channel the server has closed counts as not open, so callers reconnect
        // instead of writing to it.
        return clientFuture != null && clientFuture.channel().isOpen();
    }

    private boolean connect() {
        // An open channel counts as connected unless doCloseOnConnect is set; a channel that the
        // server has closed is dropped and connect starts over.
        if (clientFuture != null) {
            if (!doCloseOnConnect && isOpen()) {
                info("already connected");
                return true;
            } else {
                disconnect();
            }
        }

        // Every connect builds a fresh group and event loop, so disconnect must shut down the old
        // workerGroup first or its threads stay alive.
        allChannels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

        workerGroup  = new NioEventLoopGroup();
        Bootstrap b = new Bootstrap();
        b.group(workerGroup);
        b.channel(NioSocketChannel.class);
        b.option(ChannelOption.TCP_NODELAY, true);
        b.option(ChannelOption.SO_KEEPALIVE, true);
        // Bounds the TCP connect itself, e.g. 1000 ms by default, separate from the reachability
        // probe below.
        b.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, inputTimeout.get());
        b.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel ch) throws Exception {
                ChannelPipeline p = ch.pipeline();
                // The decoder comes first so channelRead0 receives framed buffers, sized by Buffer
                // Size (default 1024, at least 128).
                p.addLast(getHandler(inputBuffersize.get()));
                p.addLast(new SimpleChannelInboundHandler<ByteBuf>() {

                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) throws Exception {
                        onMessage(msg);
                    }

                    @Override
                    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
                        // Fires both when the server closes the socket and when the local group
                        // shuts down.
                        outputIsConnected.set(false);
                    }

                    @Override
                    public void channelActive(ChannelHandlerContext ctx) throws Exception {
                        outputIsConnected.set(true);
                    }

                    @Override
                    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
                        onError(cause);
                    }
                });
            }
        });

        // Cleared before the attempt so a later plain connect keeps the new channel instead of
        // replacing it.
        doCloseOnConnect = false;
        try {
            final InetAddress adr = InetAddress.getByName(inputIPAddress.get());
            // Resolves the host first, so a bad name fails as UnknownHostException before any
            // connect. An IOException from the reachability probe is reported as not reachable.
            adr.isReachable(inputTimeout.get());

            // sync waits for the connect and rethrows its failure, so a refused or timed-out
            // connect, being an IOException, lands in the not reachable branch.
            clientFuture = b.connect(inputIPAddress.get(), inputPort.get()).sync();
            return true;
        } catch (InterruptedException _e) {
            Logging.logException(_e);
        } catch (UnknownHostException _e) {
            error("unknown host: " + inputIPAddress.get() + " - " + _e.getMessage());
        } catch (IOException _e) {
            error("host is not reachable: " + inputIPAddress.get());
        }
        // Reached only after a caught exception, so isOpen reports false. disconnect skips a null
        // clientFuture, so the failed attempt's group is shut down here.
        workerGroup.shutdownGracefully();
        clientFuture = null;
        return false;
    }

    private void disconnect() {
        // Does nothing when no connection was made, so calling it twice or before connect has no
        // effect.
        if (clientFuture != null) {
            clientFuture.channel().closeFuture();
            // Shutting down the group closes its channel, which in turn fires channelUnregistered
            // on the event loop.
            workerGroup.shutdownGracefully();

            clientFuture = null;
            workerGroup = null;

            // Set here as well so the output reads false at once, without waiting for the event
            // loop to unregister the channel.
            outputIsConnected.set(false);
        }
    }

    /**
     * Runs on the Netty event loop once for each decoded frame.
     */
    private void onMessage(ByteBuf _msg) {
        // Read once: the requesting thread may clear the field (timeout) or set a new request's
        // future meanwhile.
        final ResponseFuture<ByteBuf> pending = responseFuture;
        if (pending != null) {
            try {
                // Retained so the buffer outlives channelRead0's release; doRequest releases it
                // after copying the bytes.
                _msg.retain();
                pending.set(_msg);
            } catch (InterruptedException _e) {
                Logging.logException(_e);
                return;
            } finally {
                // A reply completes at most one pending request; later messages go to the Message
                // output. A newer request's future is left in place.
                synchronized (lock) {
                    if (responseFuture == pending) {
                        responseFuture = null;
                    }
                }
            }
        } else {
            synchronized (lock) {
                // collect
                if (_msg.nioBufferCount() > 0) {
                    // The buffer is released after channelRead0, so the port is given its own copy
                    // of the bytes.
                    outputMessage.set(ByteBuffer.wrap(ByteBufUtil.getBytes(_msg)));
                } else {
                    // A buffer with no NIO view is read as text in the platform default charset.
                    outputMessage.setStringValue(_msg.toString(Charset.defaultCharset()));
                }

                // trigger graph
                setDefaultOutputTrigger();
                // A message nobody waited for becomes an ordinary output event that runs the
                // workflow from this unit.
                getWorkflow().doExecute(this, true);
            }
        }
    }

    /**
     * Resets the Message output and takes the fail path, so downstream units do not see a stale
     * message after a channel error.
     */
    private void onError(Throwable _e) {
        synchronized (lock) {
            outputMessage.safeReset();

            Logging.logException(new Exception(_e));

            setDefaultFailTrigger();
            getWorkflow().doExecute(this, true);
        }
    }

    /**
     * Volatile so the event loop sees the future set by the request thread; null means no request
     * is waiting and replies go to the Message output.
     */
    volatile ResponseFuture<ByteBuf> responseFuture;

    @ExposedUnitFunction(name="Connect", uid="conn")
    public void doConnect(Unit _unit) {
        // The connect result is passed on to the calling unit's default trigger.
        boolean result = connect();
        _unit.setDefaultTrigger(result);
    }

    @ExposedUnitFunction(name="Disconnect", uid="disc")
    public void doDisconnect(Unit _unit) {
        disconnect();
        _unit.setDefaultOutputTrigger();
    }

    @ExposedUnitFunction(name="Send", uid="send")
    public void doSend(Unit _unit, @ByteBufferPortParam(name="Message", uid="imsg") ByteBuffer _msg) {
        // A closed or never opened channel leads to a fresh connect; doCloseOnConnect makes
        // connect discard the stale future first.
        if (!isOpen()) {
            doCloseOnConnect = true;
            connect();
            if (!isOpen()) {
                fatal("no connection to server");
                return;
            }
        }

        // Netty reports the channel as not writable while its outbound buffer is above the
        // high-water mark.
        if (clientFuture.channel().isWritable()) {
            final ResponseFuture<ByteBuf> pending = responseFuture;
            // A plain send cancels any waiting request, so the reply to this message is not taken
            // as that request's response; with the field cleared, the reply goes to the Message
            // output.
            if (pending != null) {
                debug("cancelling pending response future...");
                pending.cancel(true);
                responseFuture = null;
            }

            byte[] bytes = ByteBufferPort.getBytes(_msg);
            // The bytes are sent as given, so binary payloads and any text encoding pass unchanged.
            ByteBuf bufMessage = Unpooled.wrappedBuffer(bytes);
            // write only queues the bytes; the following writeAndFlush sends them and the
            // delimiter together, in that order.
            clientFuture.channel().write(bufMessage);
            clientFuture.channel().writeAndFlush(getDelimiterAsBuf());
            _unit.setDefaultOutputTrigger();
        } else {
            error("channel is not writeable");
        }
    }

    @ExposedUnitFunction(name="Request", uid="_req")
    @ByteBufferPortParam(name = "Response", uid = "resp")
    public void doRequest(Unit _unit, @ByteBufferPortParam(name="Message", uid="imsg") ByteBuffer _msg,
            @LongPortParam(name="Timeout", uid="timo", minimum=0, value=1000) long _timeout) {

        if (!isOpen()) {
            doCloseOnConnect = true;
            connect();
            if (!isOpen()) {
                fatal("no connection to server");
                return;
            }
        }

        // The Response port is found on the calling unit by its uid, which matches the method's
        // ByteBufferPortParam.
        Port<?> outputResponse = _unit.getPortWithId("resp");
        if (outputResponse == null) {
            fatal("could not get Response port");
            return;
        }

        if (clientFuture.channel().isWritable()) {
            byte[] bytes = ByteBufferPort.getBytes(_msg);
            ByteBuf bufMessage = Unpooled.wrappedBuffer(bytes);

            // Set before writing so a fast reply cannot arrive before the future exists and go to
            // onMessage's normal path. It is kept here too, since onMessage clears the field once the
            // reply is in; the field is set under the lock, so onMessage clears only its own future.
            final ResponseFuture<ByteBuf> request = new ResponseFuture<>();
            synchronized (lock) {
                responseFuture = request;
            }
            clientFuture.channel().write(bufMessage);
            clientFuture.channel().writeAndFlush(getDelimiterAsBuf());
            try {
                // Waits up to _timeout milliseconds (1000 by default) for onMessage to complete
                // the future.
                ByteBuf response = request.get(_timeout, TimeUnit.MILLISECONDS);
                if (response.nioBufferCount() > 0) {
                    // The reply is released below, so the port is given its own copy of the bytes.
                    outputResponse.setByteBufferValue(ByteBuffer.wrap(ByteBufUtil.getBytes(response)));
                } else {
                    outputResponse.setStringValue(response.toString(Charset.defaultCharset()));
                }
                response.release();
                _unit.setDefaultOutputTrigger();
            } catch (TimeoutException _e) {
                // On timeout no output trigger is set, and the field is cleared below so a late
                // reply goes to the Message output.
                info("response timeout!");
            } catch (InterruptedException | ExecutionException _e) {
                Logging.logException(_e);
            } finally {
                // Cleared on every path, whether the reply came, timed out or failed.
                responseFuture = null;
            }
        } else {
            error("channel is not writeable");
        }
    }
}
