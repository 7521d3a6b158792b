/*
 * STAND-IN for the shop's Microsoft SQL Server, which can't be had here. It is not part of the
 * app: it serves development and the tests.
 *
 * A small TDS 7.1 server on loopback that jTDS 1.3.1 talks to as it does to SQL Server: the
 * login (checked against the user and password it was started with), SQL batches, and the RPC
 * calls that jTDS makes for prepared statements (sp_prepare, sp_execute). Each statement runs in an embedded H2 database (MODE=MSSQLServer). What H2
 * lacks of T-SQL is rewritten: a batch is split into its statements, "declare @x <type>" is
 * dropped, "declare @t table(...)" becomes a temporary table dropped at the batch's end, the
 * server's sp_GetID and sp_GetNum procedures are run here, session SET options are ignored, and
 * parameters sent as M.d.yyyy text are read month first, as SQL Server's default (mdy) does.
 * Every column goes back as NVARCHAR text; errors go back as TDS error tokens.
 *
 * Start: java stubs.SqlServerStub PORT USER PASSWORD SQLFILE...
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlServerStub implements Closeable {

    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    private static final int DONE = 0xFD, DONEPROC = 0xFE, DONEINPROC = 0xFF;
    private static final int MORE = 0x01, ERROR = 0x02, COUNT = 0x10;
    private static final Pattern TABLE_VAR = Pattern.compile("(?is)declare\\s+(@\\w+)\\s+table\\s*(\\(.*)");
    private static final Pattern PARAM = Pattern.compile("@P(\\d+)(?!\\w)");
    private static final Pattern OUTPUT_VAR = Pattern.compile("(?i)=\\s*(@\\w+)\\s+output");
    private static final Pattern TYP_DOK = Pattern.compile("(?i)@typDok\\s*=\\s*(\\d+)");
    private static final Pattern MDY = Pattern.compile("(\\d{1,2})\\.(\\d{1,2})\\.(\\d{4})");

    private final ServerSocket server;
    private final String url, user, password;
    private int lastId;
    private final java.util.concurrent.atomic.AtomicInteger sessions = new java.util.concurrent.atomic.AtomicInteger();
    private final Map<String, Integer> lastNum = new HashMap<String, Integer>();

    public SqlServerStub(int port, String user, String password, String... sqlFiles) throws Exception {
        this.user = user;
        this.password = password;
        url = "jdbc:h2:mem:stub" + System.identityHashCode(this) + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1";
        try (Connection db = database()) {
            for (String file : sqlFiles) {
                try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
                    org.h2.tools.RunScript.execute(db, reader);
                }
            }
        }
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve(socket));
                    t.setDaemon(true);
                    t.start();
                }
            } catch (IOException closed) {
                // close() ends the loop
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        String[] files = java.util.Arrays.copyOfRange(args, 3, args.length);
        SqlServerStub stub = new SqlServerStub(Integer.parseInt(args[0]), args[1], args[2], files);
        System.out.println("SQL Server stand-in on 127.0.0.1:" + stub.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** How many clients are connected now. */
    public int sessions() {
        return sessions.get();
    }

    /** A direct connection to the database behind the stand-in. */
    public Connection database() throws SQLException {
        return DriverManager.getConnection(url, "sa", "");
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    // ---- one client ----

    private void serve(Socket socket) {
        Map<Integer, String> prepared = new HashMap<Integer, String>();
        sessions.incrementAndGet();
        try (Socket s = socket; Connection db = database()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                int type, status;
                do {
                    byte[] header = new byte[8];
                    in.readFully(header);
                    type = header[0];
                    status = header[1];
                    byte[] body = new byte[((header[2] & 0xFF) << 8 | (header[3] & 0xFF)) - 8];
                    in.readFully(body);
                    message.write(body);
                } while ((status & 1) == 0);
                ByteBuffer msg = ByteBuffer.wrap(message.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                Reply reply = new Reply();
                if (type == 0x10) {
                    if (!login(msg, reply)) {
                        reply.send(out);
                        return;
                    }
                } else if (type == 0x01) {
                    run(db, new String(msg.array(), StandardCharsets.UTF_16LE), new ArrayList<String>(), reply, false);
                } else if (type == 0x03) {
                    rpc(db, msg, prepared, reply);
                } else {
                    // Any other message type gets only a DONE with the attention-acknowledged bit
                    // set. SQL Server carries out other requests, such as transaction manager
                    // requests, which the stub never does.
                    reply.done(DONE, 0x20, 0);
                }
                reply.send(out);
            }
        } catch (IOException | SQLException ended) {
            // the client went away
        } finally {
            sessions.decrementAndGet();
        }
    }

    private boolean login(ByteBuffer msg, Reply reply) {
        String name = field(msg, 40, false), pass = field(msg, 44, true), db = field(msg, 68, false);
        if (!name.equals(user) || !pass.equals(password)) {
            reply.error(18456, "Login failed for user '" + name + "'.");
            reply.done(DONE, ERROR, 0);
            return false;
        }
        // The database named at login is sent back unchecked. SQL Server refuses a login to a
        // database that does not exist, while here every statement runs in the one H2 database.
        reply.envChange(1, db);
        reply.b(0xE3).s(8).b(7).b(5).bytes(COLLATION).b(0);
        String product = "Microsoft SQL Server";
        reply.b(0xAD).s(10 + 2 * product.length()).b(1).bytes(new byte[]{7, 1, 0, 0});
        reply.b(product.length()).ucs2(product).bytes(new byte[]{8, 0, 0, 0});
        reply.done(DONE, 0, 0);
        return true;
    }

    /** A LOGIN7 string: offset and length at pos; the password is scrambled as TDS sends it. */
    private static String field(ByteBuffer msg, int pos, boolean password) {
        int offset = msg.getShort(pos) & 0xFFFF, length = msg.getShort(pos + 2) & 0xFFFF;
        byte[] b = new byte[length * 2];
        for (int i = 0; i < b.length; i++) {
            int x = msg.get(offset + i) & 0xFF;
            if (password) {
                x ^= 0xA5;
                x = ((x & 0x0F) << 4) | (x >> 4);
            }
            b[i] = (byte) x;
        }
        return new String(b, StandardCharsets.UTF_16LE);
    }

    private void rpc(Connection db, ByteBuffer msg, Map<Integer, String> prepared, Reply reply) {
        int nameLength = msg.getShort() & 0xFFFF;
        String proc;
        if (nameLength == 0xFFFF) {
            int id = msg.getShort();
            proc = id == 11 ? "sp_prepare" : id == 12 ? "sp_execute" : "procedure " + id;
        } else {
            proc = ucs2(msg, nameLength);
        }
        msg.getShort(); // options
        List<String> params = new ArrayList<String>();
        while (msg.hasRemaining()) {
            ucs2(msg, msg.get() & 0xFF); // parameter name
            msg.get(); // status
            params.add(value(msg));
        }
        if (proc.equals("sp_prepare")) {
            int handle = prepared.size() + 1;
            prepared.put(handle, params.get(2));
            reply.b(0x79).i(0);
            reply.b(0xAC).s(0).b(0).b(1).bytes(new byte[4]).b(0x26).b(4).b(4).i(handle);
            reply.done(DONEPROC, 0, 0);
        } else if (proc.equals("sp_execute")) {
            run(db, prepared.get(Integer.valueOf(params.get(0))), params.subList(1, params.size()), reply, true);
        } else {
            // Only sp_prepare and sp_execute are served as RPC calls. Any other procedure, which
            // SQL Server would run, gets error 2812.
            reply.error(2812, "Could not find stored procedure '" + proc + "'.");
            reply.done(DONEPROC, ERROR, 0);
        }
    }

    /** One RPC parameter's value as text, or null. */
    private static String value(ByteBuffer msg) {
        int type = msg.get() & 0xFF;
        byte[] b;
        switch (type) {
            case 0x26: { // INTN
                msg.get();
                int length = msg.get();
                return length == 0 ? null : String.valueOf(msg.getInt()); // handles and options: int
            }
            case 0xE7: { // NVARCHAR
                msg.getShort();
                msg.position(msg.position() + 5);
                int length = msg.getShort() & 0xFFFF;
                if (length == 0xFFFF) return null;
                b = new byte[length];
                break;
            }
            default:
                throw new IllegalArgumentException("parameter type 0x" + Integer.toHexString(type));
        }
        msg.get(b);
        return new String(b, StandardCharsets.UTF_16LE);
    }

    private static String ucs2(ByteBuffer msg, int chars) {
        byte[] b = new byte[chars * 2];
        msg.get(b);
        return new String(b, StandardCharsets.UTF_16LE);
    }

    // ---- T-SQL on H2 ----

    /** Runs a batch and ends the reply; @P0, @P1... stand for params. RPC replies end with DONEPROC. */
    private void run(Connection db, String batch, List<String> params, Reply reply, boolean inProc) {
        int done = inProc ? DONEINPROC : DONE;
        Set<String> tables = new LinkedHashSet<String>();
        try {
            for (String statement : split(batch)) {
                String sql = statement.trim().replace("@@MAX_PRECISION", "38");
                String[] words = sql.toLowerCase().split("\\s+");
                Matcher table = TABLE_VAR.matcher(sql);
                if (table.matches()) {
                    tables.add(table.group(1));
                    sql = "create local temporary table \"" + table.group(1) + "\"" + table.group(2);
                } else if (words[0].equals("declare")
                        || words[0].equals("set") && !words[1].startsWith("@")) {
                    continue; // scalar declarations and session options
                }
                for (String t : tables) {
                    if (!sql.startsWith("create")) sql = sql.replaceAll(t + "(?!\\w)", "\"" + t + "\"");
                }
                List<String> values = new ArrayList<String>();
                if (words[0].startsWith("exec")) {
                    Matcher var = OUTPUT_VAR.matcher(sql);
                    if (!var.find()) throw new SQLException("Could not find stored procedure '" + words[1] + "'.");
                    // Any exec with an output variable that does not name sp_GetID gets the
                    // sp_GetNum counter, whatever the procedure named; SQL Server runs the
                    // procedure it is given.
                    values.add(String.valueOf(words[1].equals("sp_getid") ? nextId(db) : nextNum(sql)));
                    sql = "set " + var.group(1) + " = ?";
                } else {
                    Matcher p = PARAM.matcher(sql);
                    while (p.find()) values.add(mdy(params.get(Integer.parseInt(p.group(1)))));
                    sql = p.replaceAll("?");
                }
                try (PreparedStatement ps = db.prepareStatement(sql)) {
                    for (int i = 0; i < values.size(); i++) ps.setString(i + 1, values.get(i));
                    if (ps.execute()) {
                        reply.done(done, MORE | COUNT, reply.rows(ps.getResultSet()));
                    } else if (words[0].matches("insert|update|delete")) {
                        reply.done(done, MORE | COUNT, ps.getUpdateCount());
                    }
                }
            }
            if (inProc) reply.b(0x79).i(0);
            reply.done(inProc ? DONEPROC : DONE, 0, 0);
        } catch (SQLException | RuntimeException e) {
            // Every failure comes back as error 50000, severity 16. SQL Server gives each error
            // its own number, so here only H2's message text tells failures apart.
            reply.error(50000, String.valueOf(e.getMessage()));
            reply.done(inProc ? DONEPROC : DONE, ERROR, 0);
        } finally {
            for (String t : tables) {
                try (PreparedStatement drop = db.prepareStatement("drop table if exists \"" + t + "\"")) {
                    drop.execute();
                } catch (SQLException ignored) {
                    // the session is gone
                }
            }
        }
    }

    /** T-SQL needs no separators: a statement starts at a line that opens with its keyword. */
    static List<String> split(String batch) {
        List<String> statements = new ArrayList<String>();
        StringBuilder current = null;
        int depth = 0;
        String previous = "";
        for (String line : batch.split("\r?\n|;")) {
            String[] words = line.trim().toLowerCase().split("[\\s(]+");
            String cur = current == null ? "" : current.toString().toLowerCase().trim();
            boolean joins = words[0].equals("select") && (previous.endsWith("union") || previous.endsWith("union all")
                    || cur.startsWith("insert") && !cur.contains("select") && !cur.contains("values"));
            if (current == null || depth == 0 && !joins
                    && words[0].matches("declare|set|select|insert|update|delete|exec|execute|create|drop")) {
                if (current != null) statements.add(current.toString());
                current = new StringBuilder();
            }
            current.append(line).append('\n');
            depth += line.length() - line.replace("(", "").length() - (line.length() - line.replace(")", "").length());
            if (!line.trim().isEmpty()) previous = line.trim().toLowerCase();
        }
        if (current != null) statements.add(current.toString());
        statements.removeIf(s -> s.trim().isEmpty());
        return statements;
    }

    private static String mdy(String value) {
        Matcher m = value == null ? null : MDY.matcher(value);
        if (m == null || !m.matches()) return value;
        return String.format("%s-%02d-%02d", m.group(3), Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
    }

    /** sp_GetID: a new id, never a kod already used in ZAKAZSAG or rabfold. */
    private synchronized int nextId(Connection db) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(
                "select max(kod) from (select kod from ZAKAZSAG union all select kod from rabfold) k");
             ResultSet rs = ps.executeQuery()) {
            rs.next();
            lastId = Math.max(lastId, rs.getInt(1)) + 1;
            return lastId;
        }
    }

    /** sp_GetNum: the next number for the document type. */
    private synchronized int nextNum(String sql) {
        Matcher m = TYP_DOK.matcher(sql);
        String typ = m.find() ? m.group(1) : "";
        lastNum.merge(typ, 1, Integer::sum);
        return lastNum.get(typ);
    }

    // ---- the reply: TDS tokens, sent in packets ----

    private static class Reply {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Reply b(int v) {
            buf.write(v);
            return this;
        }

        Reply s(int v) {
            return b(v & 0xFF).b((v >> 8) & 0xFF);
        }

        Reply i(int v) {
            return s(v).s(v >> 16);
        }

        Reply bytes(byte[] v) {
            buf.write(v, 0, v.length);
            return this;
        }

        Reply ucs2(String v) {
            return bytes(v.getBytes(StandardCharsets.UTF_16LE));
        }

        Reply done(int token, int status, int count) {
            return b(token).s(status).s(0xC1).i(count);
        }

        void envChange(int type, String value) {
            b(0xE3).s(3 + 2 * value.length()).b(type).b(value.length()).ucs2(value).b(0);
        }

        void error(int number, String message) {
            String server = "stub";
            b(0xAA).s(12 + 2 * (message.length() + server.length())).i(number).b(1).b(16);
            s(message.length()).ucs2(message).b(server.length()).ucs2(server).b(0).s(1);
        }

        /** Column metadata, then each row, all as NVARCHAR text; gives the row count. */
        int rows(ResultSet rs) throws SQLException {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            b(0x81).s(n);
            for (int c = 1; c <= n; c++) {
                String name = md.getColumnLabel(c);
                s(0).s(1).b(0xE7).s(8000).bytes(COLLATION).b(name.length()).ucs2(name);
            }
            int count = 0;
            while (rs.next()) {
                b(0xD1);
                for (int c = 1; c <= n; c++) {
                    String v = rs.getString(c);
                    if (v == null) s(0xFFFF);
                    else s(2 * v.length()).ucs2(v);
                }
                count++;
            }
            return count;
        }

        void send(OutputStream out) throws IOException {
            byte[] data = buf.toByteArray();
            int packet = 1;
            // Packets always carry at most 4088 data bytes, 4096 with the header, whatever size
            // the client asked for at login. SQL Server uses the negotiated packet size.
            for (int pos = 0; pos == 0 || pos < data.length; pos += 4088) {
                int length = Math.min(4088, data.length - pos);
                boolean last = pos + length >= data.length;
                out.write(new byte[]{4, (byte) (last ? 1 : 0), (byte) ((length + 8) >> 8), (byte) (length + 8), 0, 0, (byte) packet++, 0});
                out.write(data, pos, length);
            }
            out.flush();
        }
    }
}
