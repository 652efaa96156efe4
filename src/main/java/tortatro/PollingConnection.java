package tortatro;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;

public final class PollingConnection extends Thread
{
    protected static byte sessionPrefixFlag;
    protected static boolean firstRun;
    protected boolean running;
    protected boolean polling;
    protected static byte proxyMode;
    private static StreamConnection socketConnection;
    private static DataInputStream inputStream;
    private static DataOutputStream outputStream;
    private static HttpConnection httpConnection;
    private static Vector queue;
    protected static String serverAddress;
    protected static String proxyAddress;
    protected static String serverUrl;
    private static long windowStartTime;
    protected static long lastActivityTime;
    private static byte failCount;
    protected static String pendingRequest;
    private static StringBuffer requestBuffer;
    private static StringBuffer responseBuffer;
    private static int queuedCount;
    protected static String currentImageName;
    protected static boolean gotData;
    private static final byte[] encodeTable;
    private static final byte[] decodeNibbleTable;
    
    
    protected PollingConnection(final boolean polling) {
        super();
        this.running = true;
        this.polling = polling;
    }
    
    protected static final void clearPending() {
        pendingRequest = null;
    }
    
    protected static final void setServer(final String address) {
        if (PollingConnection.proxyMode == 0) {
            PollingConnection.serverUrl = address;
        }
        else if (PollingConnection.proxyMode == 1) {
            PollingConnection.serverUrl = new StringBuffer().append("http://").append(address).append("/proxyserver").toString();
        }
        else if (PollingConnection.proxyMode == 2) {
            PollingConnection.serverUrl = new StringBuffer().append("POST http://").append(address).append("/proxyserver HTTP/1.0\r\nContent-Length:").toString();
        }
        else {
            PollingConnection.serverUrl = new StringBuffer().append("socket://").append(address).toString();
        }
    }
    
    // In proxy mode 3 the sender and the receiver thread both open the socket on demand: one
    // socket is shared, so the second caller takes the one the first has opened.
    protected static final synchronized boolean openConnection() {
        if (PollingConnection.socketConnection != null) {
            return true;
        }
        try {
            if (PollingConnection.proxyMode == 2) {
                PollingConnection.socketConnection = (StreamConnection)Connector.open(new StringBuffer().append("socket://").append(PollingConnection.proxyAddress).toString(), Connector.READ_WRITE, false);
            }
            else {
                PollingConnection.socketConnection = (StreamConnection)Connector.open(PollingConnection.serverUrl, Connector.READ_WRITE, false);
            }
            PollingConnection.outputStream = PollingConnection.socketConnection.openDataOutputStream();
            PollingConnection.inputStream = PollingConnection.socketConnection.openDataInputStream();
            if (GameData.handshake != null) {
                PollingConnection.outputStream.write(encode(GameData.handshake));
                PollingConnection.outputStream.write("\\1".getBytes());
            }
            return true;
        }
        catch (Exception e) {
            handleError();
            closeStreams();
            return false;
        }
    }
    
    public static final void shutdown() {
        clearPending();
        if (GameData.senderThread != null) {
            GameData.senderThread.running = false;
            synchronized (GameData.senderThread) {
                GameData.senderThread.notifyAll();
            }
        }
        if (PollingConnection.proxyMode == 3 && GameData.receiverThread != null) {
            GameData.receiverThread.running = false;
            GameData.receiverThread = null;
        }
        closeStreams();
        GameData.senderThread = null;
        PollingConnection.queue.removeAllElements();
        if (GameState.screenMode == 9) {
            GameState.leaveScreen();
            GameState.screenMode = 1;
        }
        Runtime.getRuntime().gc();
    }
    
    public static final void closeStreams() {
        try {
            if (PollingConnection.sessionPrefixFlag < 0) {
                PollingConnection.sessionPrefixFlag = 1;
            }
            if (PollingConnection.outputStream != null) {
                PollingConnection.outputStream.close();
                PollingConnection.outputStream = null;
            }
            if (PollingConnection.inputStream != null) {
                PollingConnection.inputStream.close();
                PollingConnection.inputStream = null;
            }
            if (PollingConnection.proxyMode > 1) {
                if (PollingConnection.socketConnection != null) {
                    PollingConnection.socketConnection.close();
                    PollingConnection.socketConnection = null;
                }
            }
            else if (PollingConnection.httpConnection != null) {
                PollingConnection.httpConnection.close();
                PollingConnection.httpConnection = null;
            }
        }
        catch (IOException ex) {
            closeStream(0);
            closeStream(1);
            closeStream(2);
            closeStream(3);
        }
    }
    
    private static void closeStream(final int which) {
        try {
            if (which == 0) {
                if (PollingConnection.socketConnection != null) {
                    PollingConnection.socketConnection.close();
                    PollingConnection.socketConnection = null;
                }
            }
            else if (which == 1) {
                if (PollingConnection.httpConnection != null) {
                    PollingConnection.httpConnection.close();
                    PollingConnection.httpConnection = null;
                }
            }
            else if (which == 2) {
                if (PollingConnection.outputStream != null) {
                    PollingConnection.outputStream.close();
                    PollingConnection.outputStream = null;
                }
            }
            else if (which == 3 && PollingConnection.inputStream != null) {
                PollingConnection.inputStream.close();
                PollingConnection.inputStream = null;
            }
        }
        catch (IOException ex) {
            PollingConnection.socketConnection = null;
            PollingConnection.httpConnection = null;
            PollingConnection.outputStream = null;
            PollingConnection.inputStream = null;
        }
    }
    
    protected static final void sendPoll() {
        final Request request;
        (request = new Request()).setCommand("poll");
        PollingConnection.pendingRequest = request.build(GameState.player.id);
    }
    
    protected final void enqueue(final String request, final boolean priority) {
        if (priority) {
            // ahead of all but the batch being sent, which clearQueue removes from the front
            PollingConnection.queue.insertElementAt(request, Math.min(PollingConnection.queuedCount, PollingConnection.queue.size()));
        }
        else {
            PollingConnection.queue.addElement(request);
        }
        if (!GameState.paused && GameState.screenMode != 2 && PollingConnection.queue.size() > 3 && System.currentTimeMillis() - PollingConnection.lastActivityTime >= 180000L) {
            shutdown();
            try {
                Thread.sleep(10000L);
            }
            catch (InterruptedException ex) {}
            GameData.showNotice(10);
            return;
        }
        synchronized (this) {
            this.notify();
        }
    }
    
    @Override
    public final void run() {
        final StringBuffer sb = new StringBuffer();
        final StringBuffer sb2 = new StringBuffer();
        while (this.running) {
            try {
                if (this.polling) {
                    while (PollingConnection.queue.size() == 0) {
                        checkResetWindow();
                        synchronized (this) {
                            this.wait(2500L);
                        }
                        if (PollingConnection.queue.size() > 0 || !this.running) {
                            break;
                        }
                        if (GameData.state == 3 && PollingConnection.pendingRequest != null && sendRequest(PollingConnection.pendingRequest) && PollingConnection.proxyMode != 3) {
                            sb2.setLength(0);
                            sb2.append(extractPayload(readResponse()));
                            if (sb2.length() > 8) {
                                Request.dispatch(GameData.split(sb2.toString(), '&'));
                                sb2.delete(0, sb2.length());
                            }
                        }
                    }
                    if (!this.running) {
                        break;
                    }
                    PollingConnection.queuedCount = PollingConnection.queue.size();
                    int n = 0;
                    sb.setLength(0);
                    while (PollingConnection.queuedCount > n) {
                        sb.append((String)PollingConnection.queue.elementAt(n++));
                    }
                    final String s;
                    if (sendRequest(s = sb.toString())) {
                        if (s.startsWith("Cloc")) {
                            GameData.clearWaiting();
                        }
                        clearQueue(false);
                        if (PollingConnection.proxyMode != 3) {
                            sb2.setLength(0);
                            sb2.append(extractPayload(readResponse()));
                            if (sb2.length() > 8) {
                                Request.dispatch(GameData.split(sb2.toString(), '&'));
                                sb2.delete(0, sb2.length());
                            }
                        }
                    }
                    sb.delete(0, sb.length());
                }
                else {
                    sb2.setLength(0);
                    sb2.append(extractPayload(readResponse()));
                    if (sb2.length() > 4) {
                        Request.dispatch(GameData.split(sb2.toString(), '&'));
                        sb2.delete(0, sb2.length());
                    }
                }
                checkResetWindow();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        closeStreams();
    }
    
    protected static final void handleError() {
        try {
            if (PollingConnection.firstRun) {
                PollingConnection.firstRun = false;
                GameState.showNetError(0);
                if (GameData.state == 7) {
                    GameData.setState((byte)7);
                    GameData.loginRetry = 1;
                }
                else {
                    PollingConnection.proxyMode = GameData.defaultProxyMode;
                    setServer(PollingConnection.serverAddress);
                    GameData.setState((byte)4);
                }
                GameMidlet.returnToTitle();
            }
            ++PollingConnection.failCount;
            if (GameData.state != 3) {
                if (PollingConnection.failCount > 2) {
                    GameState.showNetError(0);
                    PollingConnection.failCount = 0;
                }
                else {
                    GameState.retryTick = 0;
                    GameState.errorTime = System.currentTimeMillis();
                }
            }
            else if (PollingConnection.failCount > 3) {
                if (GameState.screenMode == 2) {
                    GameState.disconnectReason = 0;
                }
                else {
                    GameState.disconnectReason = 1;
                }
                GameState.screenMode = 0;
                GameState.errorTime = System.currentTimeMillis();
            }
            Runtime.getRuntime().gc();
            if (PollingConnection.failCount > 20) {
                shutdown();
                PollingConnection.failCount = 0;
                GameMidlet.started = false;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    protected static final void clearQueue(final boolean all) {
        if (all) {
            PollingConnection.queue.removeAllElements();
        }
        else {
            if (PollingConnection.queuedCount > PollingConnection.queue.size()) {
                PollingConnection.queuedCount = PollingConnection.queue.size();
            }
            for (int n = 0; n < PollingConnection.queuedCount; n++) {
                PollingConnection.queue.removeElementAt(0);
            }
        }
        PollingConnection.queuedCount = 0;
    }
    
    private void checkResetWindow() {
        final long now;
        if ((now = System.currentTimeMillis()) - PollingConnection.windowStartTime >= 360000L) {
            PollingConnection.windowStartTime = now;
            PollingConnection.failCount = 0;
        }
    }
    
    public static final boolean sendRequest(final String request) {
        PollingConnection.lastActivityTime = System.currentTimeMillis();
        try {
            if (PollingConnection.proxyMode < 2) {
                PollingConnection.httpConnection = null;
                if (PollingConnection.proxyMode == 0) {
                    PollingConnection.httpConnection = (HttpConnection)Connector.open(new StringBuffer().append("http://").append(PollingConnection.proxyAddress).append("/proxyserver").toString(), Connector.READ_WRITE, true);
                    PollingConnection.httpConnection.setRequestProperty("X-Online-Host", PollingConnection.serverUrl);
                }
                else if (PollingConnection.proxyMode == 1) {
                    PollingConnection.httpConnection = (HttpConnection)Connector.open(PollingConnection.serverUrl, Connector.READ_WRITE, true);
                }
                PollingConnection.httpConnection.setRequestMethod("POST");
                PollingConnection.httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
                PollingConnection.httpConnection.setRequestProperty("Connection", "close");
                PollingConnection.outputStream = PollingConnection.httpConnection.openDataOutputStream();
                if (PollingConnection.sessionPrefixFlag == 1) {
                    PollingConnection.outputStream.writeShort(Integer.parseInt(GameData.sessionId));
                    PollingConnection.sessionPrefixFlag = -1;
                }
                PollingConnection.outputStream.write(encode(request));
                PollingConnection.outputStream.write("\\1".getBytes());
                PollingConnection.inputStream = PollingConnection.httpConnection.openDataInputStream();
                return true;
            }
            if (PollingConnection.socketConnection != null || openConnection()) {
                final byte[] body = encode(request);
                if (PollingConnection.proxyMode == 2) {
                    PollingConnection.requestBuffer.setLength(0);
                    // the body's bytes: the session id short when it goes first, the encoded request and its end
                    PollingConnection.requestBuffer.append(PollingConnection.serverUrl).append((PollingConnection.sessionPrefixFlag == 1 ? 2 : 0) + body.length + 2).append("\r\nContent-Type: text/plain\r\n\r\n");
                    PollingConnection.outputStream.write(PollingConnection.requestBuffer.toString().getBytes());
                }
                if (PollingConnection.sessionPrefixFlag == 1) {
                    PollingConnection.outputStream.writeShort(Integer.parseInt(GameData.sessionId));
                    PollingConnection.sessionPrefixFlag = -1;
                }
                PollingConnection.outputStream.write(body);
                PollingConnection.outputStream.write("\\1".getBytes());
                PollingConnection.outputStream.flush();
                return true;
            }
            return false;
        }
        catch (IOException ex) {
            // Closed before handleError may switch proxyMode: closing after would close the
            // socket of the fallback mode, which its receiver thread may have opened already.
            closeStreams();
            handleError();
            return false;
        }
    }
    
    // Reads one response: a decimal length, then the payload. A pair of 0xA4 bytes
    // introduces an embedded resource with a "type=name=size#" header and raw data.
    protected final String readResponse() {
        if (PollingConnection.proxyMode >= 3 && PollingConnection.socketConnection == null && !openConnection()) {
            return null;
        }
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            PollingConnection.gotData = false;
            PollingConnection.responseBuffer.setLength(0);
            PollingConnection.requestBuffer.setLength(0);
            int headerChar = 0;
            int received = 0;
            int expected = 1;
            int lengthParsed = 0;
            try {
                if (PollingConnection.proxyMode == 2) {
                    // skip the HTTP response header
                    for (boolean headerDone = false; !headerDone && (headerChar = PollingConnection.inputStream.read()) != -1; headerDone = PollingConnection.responseBuffer.toString().endsWith("\r\n\r\n")) {
                        PollingConnection.responseBuffer.append((char)headerChar);
                    }
                    PollingConnection.responseBuffer.setLength(0);
                    if (headerChar == -1) {
                        closeStreams();
                        return null;
                    }
                }
                while (received < expected) {
                    final int read;
                    if (((char)(read = PollingConnection.inputStream.read()) < '0' || (char)read > '9') && lengthParsed == 0) {
                        lengthParsed = 1;
                        try {
                            expected = Integer.parseInt(PollingConnection.requestBuffer.toString());
                            PollingConnection.requestBuffer.delete(0, PollingConnection.requestBuffer.length());
                        }
                        catch (Exception ex) {
                            handleError();
                            if (read == -1) {
                                closeStreams();
                                return null;
                            }
                        }
                    }
                    if (lengthParsed == 0) {
                        if ((char)read >= '0' && (char)read <= '9') {
                            PollingConnection.requestBuffer.append((char)read);
                            continue;
                        }
                    }
                    else if (read == -1) {
                        throw new EOFException(); // the stream ended short of the announced length
                    }
                    else {
                        ++received;
                    }
                    if (read == 164) {
                        int next = -1;
                        if (received < expected) {
                            next = PollingConnection.inputStream.read();
                            ++received;
                        }
                        if (next == 164) {
                            final int marker = PollingConnection.inputStream.read();
                            ++received;
                            if (marker == 164) {
                                byteArrayOutputStream.write(marker);
                            }
                            if (!PollingConnection.gotData) {
                                PollingConnection.gotData = true;
                                try {
                                    final String payload = extractPayload(decode(byteArrayOutputStream.toByteArray()));
                                    byteArrayOutputStream.reset();
                                    clearQueue(false);
                                    if (payload != null) {
                                        Request.dispatch(GameData.split(payload, '&'));
                                    }
                                }
                                catch (Exception ex) {
                                    handleError();
                                    ex.printStackTrace();
                                }
                            }
                            if ((char)marker != '#') {
                                PollingConnection.requestBuffer.append((char)marker);
                                int ch;
                                while ((char)(ch = PollingConnection.inputStream.read()) != '#') {
                                    if (ch == -1) {
                                        PollingConnection.requestBuffer.setLength(0);
                                        closeStreams();
                                        return null;
                                    }
                                    PollingConnection.requestBuffer.append((char)ch);
                                    ++received;
                                }
                            }
                            ++received;
                            final String header = PollingConnection.requestBuffer.toString();
                            final int type = Integer.parseInt(header.substring(0, 1));
                            PollingConnection.currentImageName = header.substring(header.indexOf('=') + 1, header.lastIndexOf('='));
                            final int size = Integer.parseInt(header.substring(header.lastIndexOf('=') + 1));
                            if (size < 0 || size > expected - received) {
                                throw new IOException("resource size");
                            }
                            final byte[] array = readBytes(PollingConnection.inputStream, size);
                            if (PollingConnection.currentImageName.equals("portrait")) {
                                GameState.portrait = null;
                                GameState.portrait = Image.createImage(array, 0, size);
                            }
                            else if (size > 0 && PortraitLoader.pendingName != null && PortraitLoader.pendingName.equals(PollingConnection.currentImageName)) {
                                PortraitLoader.image = Image.createImage(array, 0, size);
                                PortraitLoader.loaded = true;
                            }
                            else {
                                GameData.storeResource(PollingConnection.currentImageName, array);
                            }
                            received += size;
                            if (type == 1) {
                                GameState.selectedResource = PollingConnection.currentImageName;
                            }
                            PollingConnection.requestBuffer.setLength(0);
                            continue;
                        }
                        if (lengthParsed != 0) {
                            byteArrayOutputStream.write(read);
                            if (next != -1) {
                                byteArrayOutputStream.write(next);
                            }
                        }
                        continue;
                    }
                    if (lengthParsed != 0 && read != -1) {
                        byteArrayOutputStream.write(read);
                    }
                }
            }
            catch (IOException ex) {
                handleError();
                closeStreams();
                return null;
            }
            if (PollingConnection.gotData) {
                if (GameState.screenMode != 2) {
                    GameData.clearWaiting();
                }
                if (GameState.disconnectReason == -100) {
                    GameData.nextState = 7;
                }
            }
            if (GameState.refreshPending) {
                GameState.refresh();
            }
            if (byteArrayOutputStream.size() > 0) {
                return decode(byteArrayOutputStream.toByteArray());
            }
            return null;
        }
        catch (Exception ex) {
            handleError();
            ex.printStackTrace();
            closeStreams();
            return null;
        }
        finally {
            try {
                byteArrayOutputStream.close();
                if (PollingConnection.responseBuffer.length() > 0) {
                    PollingConnection.responseBuffer.delete(0, PollingConnection.responseBuffer.length());
                }
                if (PollingConnection.proxyMode < 2) {
                    closeStreams();
                }
            }
            catch (Exception ex) {}
        }
    }
    
    private static byte[] readBytes(final DataInputStream in, final int size) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 4096));
        final byte[] chunk = new byte[4096];
        int remaining = size;
        while (remaining > 0) {
            final int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n == -1) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }
    
    protected static final byte[] encode(final String text) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final char[] chars = text.toCharArray();
        final int length = chars.length;
        for (int i = 0; i < length; ++i) {
            if (chars[i] >= '\u0080') {
                // two bytes, high byte first
                byteArrayOutputStream.write((byte)(chars[i] >> 8));
                byteArrayOutputStream.write((byte)chars[i]);
            }
            else {
                byteArrayOutputStream.write((byte)(chars[i] & 0xF) | PollingConnection.encodeTable[chars[i] >> 4]);
            }
        }
        try {
            byteArrayOutputStream.close();
        }
        catch (IOException ex) {
            byteArrayOutputStream = null;
        }
        return byteArrayOutputStream.toByteArray();
    }
    
    protected static final String decode(final byte[] bytes) {
        final int length;
        if ((length = bytes.length) < 7) {
            if (PollingConnection.firstRun) {
                handleError();
            }
            return null;
        }
        final StringBuffer sb = new StringBuffer();
        final StringBuffer hex = new StringBuffer();
        int i = 0;
        while (i < length) {
            byte nibble;
            if ((nibble = (byte)(bytes[i] >> 4 & 0xF)) != 1 && (nibble > 14 || nibble < 10)) {
                hex.setLength(0);
                hex.append(Integer.toHexString(bytes[i++] & 0xFF));
                if (bytes[i] <= 15 && bytes[i] >= 0) {
                    hex.append("0").append(Integer.toHexString(bytes[i++]));
                }
                else {
                    hex.append(Integer.toHexString(bytes[i++] & 0xFF));
                }
                sb.append((char)Integer.parseInt(hex.toString(), 16));
                continue;
            }
            sb.append((char)(PollingConnection.decodeNibbleTable[nibble] | bytes[i++] & 0xF));
        }
        return sb.toString();
    }
    
    protected static final String extractPayload(final String reply) {
        if (reply == null) {
            return null;
        }
        final int start;
        if ((start = reply.indexOf("C")) != -1 && !reply.trim().equals("C1")) {
            return reply.substring(start);
        }
        return null;
    }
    
    static {
        PollingConnection.firstRun = true;
        PollingConnection.proxyMode = 4;
        PollingConnection.queue = new Vector(3, 1);
        PollingConnection.serverAddress = "game.example:8889";
        PollingConnection.serverUrl = PollingConnection.serverAddress;
        PollingConnection.proxyAddress = "10.0.0.172:80";
        PollingConnection.requestBuffer = new StringBuffer();
        PollingConnection.responseBuffer = new StringBuffer();
        PollingConnection.gotData = true;
        encodeTable = new byte[] { -96, -96, -96, -80, -64, -48, -32, 16, -96, -96, -96, -96, -96, -96, -96, -96 };
        decodeNibbleTable = new byte[] { 32, 112, 32, 32, 32, 32, 32, 32, 32, 32, 32, 48, 64, 80, 96, 32 };
    }
}
