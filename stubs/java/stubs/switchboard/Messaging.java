package stubs.switchboard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in switch (see Switchboard): instant messages, groups and the files sent in
 * chats.
 *
 * A MESSAGE to an account is answered 100 Trying and relayed as it is to the account, or answered
 * 404 when the account is unknown or not registered; one with X-GroupID goes to the group's other
 * registered members. Every answer to a relayed MESSAGE is acknowledged by the switch and goes on
 * to the sender, matched by Call-ID; the sender's ACK ends there.
 *
 * A MESSAGE with X-GroupStatus is a group request, answered 200, or 404 for a group the sender is
 * not in. IM_GROUP_CREATE makes a group of the sender (its admin) and X-Members (";"-joined),
 * named by Subject, whose id the 200 carries in X-GroupID, and sends the members that status;
 * IM_GROUP_UPDATE_SUBJECT_CHANGE, _ADD and _REMOVE change the group and send the change to its
 * members, except that an added member gets IM_GROUP_CREATE and a member removing itself has left,
 * which the others get as IM_GROUP_LEAVE; IM_GROUP_QUERY is answered with X-GroupCreator, Subject
 * and X-Members. Each recipient's X-Members leaves the recipient out. A request resent is answered
 * again and done once.
 *
 * Files: HTTP on the switch's port number (TCP), PUT and GET /files/CALL-ID, 404 until put.
 */
public class Messaging {
    /** A chat group: its admin, name and members (the admin among them). */
    public static class Group {
        public final String creator;
        public volatile String subject;
        public final Set<String> members = ConcurrentHashMap.newKeySet();

        Group(String creator, String subject) {
            this.creator = creator;
            this.subject = subject;
        }
    }

    /** Group id → group. */
    public final Map<String, Group> groups = new ConcurrentHashMap<>();
    /** Call-ID → the file put under it. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Switchboard switchboard;
    private final String host;
    private final HttpServer http;
    /** A relayed MESSAGE's Call-ID → where its sender is. */
    private final Map<String, InetSocketAddress> senders = new ConcurrentHashMap<>();
    /** A group request's Call-ID → its group, once done. */
    private final Map<String, String> done = new ConcurrentHashMap<>();

    public Messaging(Switchboard switchboard) throws IOException {
        this.switchboard = switchboard;
        host = "127.0.0.1:" + switchboard.getPort();
        switchboard.on("MESSAGE", this::message);
        switchboard.onResponse("MESSAGE", this::answer);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", switchboard.getPort()), 0);
        http.createContext("/files/", this::file);
        http.start();
    }

    public void close() {
        http.stop(0);
    }

    private void message(SipMessage m) throws IOException {
        if (!m.header("X-GroupStatus").isEmpty()) {
            group(m);
            return;
        }
        String groupId = m.header("X-GroupID");
        Group group = groups.get(groupId);
        List<String> to = groupId.isEmpty() ? Arrays.asList(m.user("To")) : group != null && group.members.contains(m.user("From"))
                ? others(group, m.user("From")) : new ArrayList<String>();
        List<InetSocketAddress> contacts = new ArrayList<>();
        for (String user : to) {
            Switchboard.Account account = switchboard.accounts.get(user);
            if (account != null && account.contact != null) contacts.add(account.contact);
        }
        if (contacts.isEmpty()) {
            switchboard.send(m.response(404, "Not Found", "", ""), m.source);
            return;
        }
        switchboard.send(m.response(100, "Trying", "", ""), m.source);
        senders.put(m.header("Call-ID"), m.source);
        for (InetSocketAddress contact : contacts) switchboard.send(m.text, contact);
    }

    private void answer(SipMessage m) throws IOException {
        if (m.code < 200) return;
        switchboard.send("ACK sip:" + m.user("To") + "@" + host + " SIP/2.0\r\nVia: " + m.header("Via") + "\r\nFrom: " + m.header("From") + "\r\nTo: "
                + m.header("To") + "\r\nCall-ID: " + m.header("Call-ID") + "\r\nCSeq: " + m.header("CSeq").split(" ")[0] + " ACK\r\nContent-Length: 0\r\n\r\n", m.source);
        InetSocketAddress sender = senders.get(m.header("Call-ID"));
        if (sender != null) switchboard.send(m.text, sender);
    }

    private void group(SipMessage m) throws IOException {
        String status = m.header("X-GroupStatus"), from = m.user("From"), callId = m.header("Call-ID");
        List<String> listed = new ArrayList<>(Arrays.asList(m.header("X-Members").split(";")));
        listed.remove("");
        String groupId = status.equals("IM_GROUP_CREATE") ? done.getOrDefault(callId, Long.toHexString(System.nanoTime())) : m.header("X-GroupID");
        Group group = groups.get(groupId);
        if (status.equals("IM_GROUP_CREATE") && group == null) {
            group = new Group(from, m.header("Subject"));
            group.members.add(from);
            group.members.addAll(listed);
            groups.put(groupId, group);
        } else if (group == null || !group.members.contains(from)) {
            switchboard.send(m.response(404, "Not Found", "", ""), m.source);
            return;
        }
        String extra = "X-GroupID: " + groupId + "\r\n";
        if (status.equals("IM_GROUP_QUERY")) {
            extra += "X-GroupCreator: " + group.creator + "\r\nSubject: " + group.subject + "\r\nX-Members: " + join(others(group, from)) + "\r\n";
        }
        if (done.putIfAbsent(callId, groupId) == null) {
            switch (status) {
                case "IM_GROUP_CREATE":
                    for (String member : listed) notice(group, groupId, from, member, status, join(others(group, member)));
                    break;
                case "IM_GROUP_UPDATE_SUBJECT_CHANGE":
                    group.subject = m.header("Subject");
                    for (String member : others(group, from)) notice(group, groupId, from, member, status, "");
                    break;
                case "IM_GROUP_UPDATE_ADD":
                    listed.removeAll(group.members);
                    for (String member : others(group, from)) notice(group, groupId, from, member, status, join(listed));
                    group.members.addAll(listed);
                    for (String member : listed) notice(group, groupId, from, member, "IM_GROUP_CREATE", join(others(group, member)));
                    break;
                case "IM_GROUP_UPDATE_REMOVE":
                    boolean leaving = listed.equals(Arrays.asList(from));
                    for (String member : others(group, from)) notice(group, groupId, from, member, leaving ? "IM_GROUP_LEAVE" : status, join(listed));
                    group.members.removeAll(listed);
                    break;
                default:
            }
        }
        switchboard.send(m.response(200, "OK", extra, ""), m.source);
    }

    /** Sends a member a group request from the member named by from, if the member is registered. */
    private void notice(Group group, String groupId, String from, String to, String status, String members) throws IOException {
        Switchboard.Account account = switchboard.accounts.get(to);
        if (account == null || account.contact == null) return;
        switchboard.send(SipMessage.request("MESSAGE", from, to, host, "Timestamp: " + System.currentTimeMillis() + "\r\nX-GroupID: " + groupId
                + "\r\nX-GroupStatus: " + status + "\r\nSubject: " + group.subject + "\r\nX-Members: " + members + "\r\n", ""), account.contact);
    }

    private static List<String> others(Group group, String member) {
        List<String> others = new ArrayList<>(group.members);
        others.remove(member);
        return others;
    }

    private static String join(List<String> members) {
        return String.join(";", members);
    }

    private void file(HttpExchange exchange) throws IOException {
        String callId = exchange.getRequestURI().getPath().substring("/files/".length());
        byte[] content = new byte[0];
        int status = 200;
        if (exchange.getRequestMethod().equals("PUT")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            files.put(callId, out.toByteArray());
        } else if (files.containsKey(callId)) {
            content = files.get(callId);
        } else {
            status = 404;
        }
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        OutputStream body = exchange.getResponseBody();
        body.write(content);
        body.close();
    }
}
