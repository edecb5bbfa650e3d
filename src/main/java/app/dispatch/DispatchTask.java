/*
 * Runs one of many small deferred actions, chosen by the integer kind given at construction, with
 * two untyped operands whose types depend on that kind. run() switches on kind and casts first and
 * second to the types that case expects. It then acts inline, or calls a private helper for kinds
 * 21 to 28; any other kind value falls to the default branch. The largest branch, kind 2, handles
 * one received RTSP message split into lines: a response is matched to its pending request by CSeq
 * and drives the client's state, while a request from the server gets a 405 reply. Other kinds
 * deliver scanner results and errors to a result or sink, release camera, surface and executor
 * resources, or hand values on to listeners.
 */
package app.dispatch;

import a7.x5_2;
import a7.y6_2;
import a7.z8_2;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import app.dispatch.f_2;
import app.dispatch.n_2;
import app.dispatch.w_2;

import b3.e0_2;
import b3.j0_2;
import b3.k0_2;
import b3.l0_2;
import b3.o0_2;
import b3.y_2;

import com.cloudwebrtc.webrtc.audio.AudioSwitchManager;
import com.cloudwebrtc.webrtc.utils.AnyThreadResult;
import com.cloudwebrtc.webrtc.utils.AnyThreadSink;

import d0.d2;
import d0.j1_2;
import d0.m1_2;
import d0.u1_2;

import f3.x0_2;

import i2.h0_2;

import i8.c0_2;

import j0.e1_2;
import j0.g0_2;
import j0.i0_2;
import j0.m0_2;
import j0.v0_2;

import j7.b1_2;
import j7.w0_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;

import l2.d0_2;
import l2.z_2;

import n3.b0_2;

import xa.l1_2;
import xa.s1_2;

public final class DispatchTask implements Runnable {

    /**
     * Selects the branch in run() and so decides how first and second are cast; operands built for
     * a different kind fail with ClassCastException when run() executes.
     */
    public final int kind;
    public final Object first;
    public final Object second;

    public DispatchTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    /**
     * Builds a kind 3 task that writes the bytes to the stream; the list argument is not stored
     * anywhere.
     */
    public DispatchTask(e0_2 stream, byte[] bytes, List ignored) {
        this.kind = 3;
        this.first = stream;
        this.second = bytes;
    }

    /**
     * Kind 21: maps the failure in first to an error code on the result in second. The instanceof
     * checks run in order, and any other exception type ends in the generic code, so each failure
     * answers the result exactly once.
     */
    private final void reportStartError() {
        Exception error = (Exception) first;
        v8.o_2 result = (v8.o_2) second;
        if (error instanceof i8.b_2) {
            result.error("MOBILE_SCANNER_ALREADY_STARTED_ERROR", "The scanner was already started.", null);
            return;
        }
        if (error instanceof i8.f_2) {
            result.error("MOBILE_SCANNER_CAMERA_ERROR", "An error occurred when opening the camera.", null);
            return;
        }
        if (error instanceof c0_2) {
            result.error("MOBILE_SCANNER_NO_CAMERA_ERROR", "No cameras available.", null);
            return;
        }
        result.error("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null);
    }

    /**
     * Kind 22: while holding registry.a, deletes every entry of registry.h whose key has a field a
     * equal to that of any key in second. The keys in second need not be the stored objects; for
     * example, if the map holds two keys whose a is "x" and second holds one key with a "x", both
     * entries are removed.
     */
    private final void removeMatchingKeys() {
        i0_2 owner = (i0_2) first;
        Set keys = (Set) second;
        z0.d_2 registry = owner.a;
        z8_2.a();
        synchronized (registry.a) {
            // Each key in second is checked against the whole map, so duplicate keys in second
            // only repeat a search that finds nothing left to remove.
            for (d0.r_2 key : (Set<d0.r_2>) keys) {
                // Collect first, then remove, so the key set is not changed while iterating.
                Iterable existingKeys = registry.h.keySet();
                ArrayList matches = new ArrayList<>();
                for (Object candidate : existingKeys) {
                    if (((d0.r_2) candidate).a.equals(key.a)) {
                        matches.add(candidate);
                    }
                }
                int size = matches.size();
                int index = 0;
                while (index < size) {
                    Object match = matches.get(index);
                    index++;
                    d0.r_2 matchedKey = (d0.r_2) match;
                    registry.h.remove(matchedKey);
                }
            }
            Unit unit = Unit.INSTANCE;
        }
    }

    /**
     * Kind 23: passes the observer to j() on the object reached through source.k().F().
     */
    private final void forwardObserver() {
        j0.e0_2 source = (j0.e0_2) first;
        androidx.lifecycle.c0_2 observer = (androidx.lifecycle.c0_2) second;
        source.k().F().j(observer);
    }

    /**
     * Kind 24: passes the callback to f() on the object returned by source.F().
     */
    private final void forwardCallback() {
        j0.c0_2 source = (j0.c0_2) first;
        g0_2 callback = (g0_2) second;
        source.F().f(callback);
    }

    /**
     * Kind 25: removes the user from registry.c while holding registry.a. When that empties the
     * set, it calls e.a(null) and then clears e and d, so whoever registers next finds both null.
     * getClass() throws NullPointerException if e is already null at that point.
     */
    private final void releaseUser() {
        m0_2 registry = (m0_2) first;
        j0.e0_2 user = (j0.e0_2) second;
        synchronized (registry.a) {
            registry.c.remove(user);
            if (registry.c.isEmpty()) {
                registry.e.getClass();
                registry.e.a(null);
                registry.e = null;
                registry.d = null;
            }
        }
    }

    /**
     * Kind 26: blocks on the surface's future e. On normal completion it calls e(...) with the
     * decremented static counter m and the current value of l. If the future fails, the creation
     * stack trace in second is logged, and an IllegalArgumentException is thrown with the failure
     * as its cause; that exception carries the closed flag and use count, read under the surface
     * lock. The counter m is not decremented on that path.
     */
    private final void checkSurfaceTermination() {
        v0_2 surface = (v0_2) first;
        String creationStackTrace = (String) second;
        try {
            surface.e.get();
            surface.e(v0_2.m.decrementAndGet(), v0_2.l.get(), "Surface terminated");
            return;
        } catch (Exception e) {
            x5_2.b("DeferrableSurface", "Unexpected surface termination for " + surface + "\nStack Trace:\n" + creationStackTrace);
            synchronized (surface.a) {
                Object[] args = new Object[3];
                Boolean closed = surface.c;
                int useCount = surface.b;
                args[0] = surface;
                args[1] = closed;
                args[2] = useCount;
                String message = String.format("DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                        args);
                throw new IllegalArgumentException(message, e);
            }
        }
    }

    /**
     * Kind 27: stores the system audio service in a static field of j2.h_2, and the field is set
     * before c() is called on the callback.
     */
    private final void initAudioManager() {
        Context context = (Context) first;
        l2.e_2 callback = (l2.e_2) second;
        j2.h_2.a = (AudioManager) context.getSystemService("audio");
        callback.c();
    }

    /**
     * Kind 28: replaces holder.f with the function's result on the current thread, then wraps the
     * holder and the new value in an update for the handler in holder.c. The new value stays
     * stored even when the post below is skipped.
     */
    private final void updateAndPost() {
        h.b_2 holder = (h.b_2) first;
        Object updated = holder.f = ((p2.q_2) second).apply_2(holder.f);
        l2.b_2 update = new l2.b_2(holder, updated, 1);
        d0_2 handler = (d0_2) holder.c;
        // Nothing is posted once the handler's thread has finished.
        if (!handler.a.getLooper().getThread().isAlive()) {
            return;
        }
        handler.c(update);
    }

    /**
     * Each case assumes the operand types its constructor call supplied; nothing here checks them
     * beyond the casts.
     */
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    n_2 target = (n_2) first;
                    w_2 payload = (w_2) second;
                    // Kind 0: wraps the payload and target in an f_2 and hands it to target.X.
                    target.X.a(new f_2(payload, target));
                    return;
                }
            case 1:
                {
                    ViewGroup viewGroup = (ViewGroup) first;
                    viewGroup.getClass();
                    viewGroup.endViewTransition(null);
                    throw null;
                }
            case 2:
                {
                    // Kind 2: first is the listener that holds the client in Z; second is one
                    // message as lines: a start line, header lines, an empty line, then body
                    // lines. A start line matching the status pattern marks a response; any other
                    // start line is parsed as a server request.
                    a3.b_2 listener = (a3.b_2) first;
                    j7.g0_2 lines = (j7.g0_2) second;
                    b3.p_2 client = (b3.p_2) listener.Z;
                    client.getClass();
                    a6.h_2 sender = client.f0;
                    SparseArray pendingRequests = client.e0;
                    Pattern statusPattern = b3.i0_2.b;
                    if (statusPattern.matcher((CharSequence) lines.get(0)).matches()) {
                        // A response: match it to the pending request by its CSeq.
                        Matcher matcher = statusPattern.matcher((CharSequence) lines.get(0));
                        // The line is matched a second time only to read its group; the check
                        // fails if pattern and line disagree.
                        y6_2.e(matcher.matches());
                        String statusText = matcher.group(1);
                        statusText.getClass();
                        int status = Integer.parseInt(statusText);
                        // The first empty line ends the headers and must come after the start
                        // line, so a message with no blank line, or a blank first line, fails the
                        // check.
                        int separatorIndex = lines.indexOf("");
                        y6_2.e(separatorIndex > 0);
                        List headerLines = lines.subList(1, separatorIndex);
                        a6.g headerBuilder = new a6.g(2);
                        headerBuilder.s(headerLines);
                        b3.q_2 headers = new b3.q_2(headerBuilder);
                        String lineSeparator = b3.i0_2.h;
                        // The body is the lines after the separator joined with b3.i0_2.h; body
                        // lines A and B become A, that separator, then B.
                        String body = new i7.f_2(lineSeparator, 0).b(lines.subList(separatorIndex + 1, lines.size()));
                        String cseqText = headers.b("CSeq");
                        cseqText.getClass();
                        // A missing CSeq header throws NullPointerException from getClass(), and a
                        // non-numeric one throws NumberFormatException; both happen before the try
                        // below, so neither is caught there.
                        int cseq = Integer.parseInt(cseqText);
                        b3.s_2 errorListener = client.X;
                        j0_2 request = (j0_2) pendingRequests.get(cseq);
                        // A response whose CSeq has no pending request is dropped. The entry is
                        // removed before handling, so a second response with the same CSeq is also
                        // dropped.
                        if (request != null) {
                            pendingRequests.remove(cseq);
                            int method = request.b;
                            Exception error;
                            try {
                                // Non-200 statuses: 401, 461 and 301/302 each have their own
                                // handling. Every other status is reported to the client as an
                                // error named by the method name and the status, such as the
                                // method name followed by 404.
                                if (status != 200) {
                                    if (status != 401) {
                                        if (status != 461) {
                                            if (status != 301 && status != 302) {
                                                String message = b3.i0_2.g(method) + " " + status;
                                                b3.p_2.a(client, new androidx.datastore.preferences.protobuf.k_2(message));
                                                return;
                                            }
                                            // A redirect resets the client state to 0 unless it is
                                            // -1, in which case it stays -1.
                                            if (client.n0 != -1) {
                                                client.n0 = 0;
                                            }
                                            String location = headers.b("Location");
                                            if (location == null) {
                                                errorListener.e("Redirection without new location.", null);
                                                return;
                                            }
                                            // The Location becomes the new target URI. Credentials
                                            // parsed from it replace the stored ones only when
                                            // present, so a Location without them keeps the old
                                            // credentials. A code 2 request with Accept:
                                            // application/sdp then goes to that URI.
                                            client.g0 = Uri.parse(location);
                                            b3.g0_2 credentials = b3.i0_2.d(client.g0);
                                            if (credentials != null) {
                                                client.i0 = credentials;
                                            }
                                            Uri redirectUri = client.g0;
                                            String sessionId = client.j0;
                                            sender.getClass();
                                            sender.i(sender.c(2, sessionId,
                                                    b1_2.b(1, new Object[]{"Accept", "application/sdp"}, null), redirectUri));
                                            return;
                                        }
                                        // 461: the error is of type y_2 only when the request had
                                        // code 10 and its Transport header lacked TCP; otherwise
                                        // it is the generic error type. A request without a
                                        // Transport header throws NullPointerException from
                                        // getClass().
                                        String message = b3.i0_2.g(method) + " " + status;
                                        String requestTransport = request.c.b("Transport");
                                        requestTransport.getClass();
                                        b3.p_2.a(client,
                                                method == 10 && !requestTransport.contains("TCP") ? new y_2(message)
                                                : new androidx.datastore.preferences.protobuf.k_2(message));
                                        return;
                                    }
                                    // 401: retried only once, and only if credentials exist. p0
                                    // marks the retry, so a second 401 falls to the error below.
                                    // Challenges are parsed in order and the loop stops at the
                                    // first whose X is 2; if none is, the last one parsed stays in
                                    // m0.
                                    if (client.i0 != null && !client.p0) {
                                        j7.g0_2 challenges = headers.a.g(b3.q_2.a("WWW-Authenticate"));
                                        if (challenges.isEmpty()) {
                                            throw h0_2.b("Missing WWW-Authenticate header in a 401 response.", null);
                                        }
                                        for (int index = 0; index < challenges.size(); index++) {
                                            client.m0 = b3.i0_2.e((String) challenges.get(index));
                                            if (client.m0.X == 2) {
                                                break;
                                            }
                                        }
                                        sender.g();
                                        client.p0 = true;
                                        return;
                                    }
                                    String message = b3.i0_2.g(method) + " " + status;
                                    b3.p_2.a(client, new androidx.datastore.preferences.protobuf.k_2(message));
                                    return;
                                }
                                // 200: the pending request's method code decides the follow-up;
                                // codes 1, 3, 7, 8, 9, 11 and 12 need none, and an unknown code
                                // throws IllegalStateException.
                                switch (method) {
                                    case 1:
                                    case 3:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 11:
                                    case 12:
                                        return;
                                    case 2:
                                        // Code 2: the body is parsed by o0_2.a and passed to the
                                        // listener together with the headers.
                                        listener.E(new a3.b_2(12, headers, o0_2.a(body)));
                                        return;
                                    case 4:
                                        {
                                            // Code 4: the Public header lists the server's
                                            // methods. Nothing is sent once a keep-alive exists in
                                            // l0. Otherwise, a non-empty list without code 2 gets
                                            // the DESCRIBE error, while an empty list still lets
                                            // the code 2 request go out.
                                            j7.g0_2 supportedMethods = j7.g0_2.k(b3.i0_2.b(headers.b("Public")));
                                            if (client.l0 != null) {
                                                return;
                                            }
                                            if (!supportedMethods.isEmpty() && !supportedMethods.contains(2)) {
                                                errorListener.e("DESCRIBE not supported.", null);
                                                return;
                                            }
                                            Uri uri = client.g0;
                                            String sessionId = client.j0;
                                            sender.getClass();
                                            sender.i(sender.c(2, sessionId,
                                                    b1_2.b(1, new Object[]{"Accept", "application/sdp"}, null), uri));
                                            return;
                                        }
                                    case 5:
                                        listener.F();
                                        return;
                                    case 6:
                                        {
                                            String range = headers.b("Range");
                                            // Code 6: a missing Range header uses the default
                                            // timing k0_2.c.
                                            k0_2 timing = range == null ? k0_2.c : k0_2.a(range);
                                            w0_2 trackInfos;
                                            try {
                                                if (false) {
                                                    throw (h0_2) null;
                                                }
                                                String rtpInfo = headers.b("RTP-Info");
                                                // A missing RTP-Info header, or one that fails to
                                                // parse, yields w0_2.d0 instead of an error.
                                                if (rtpInfo == null) {
                                                    j7.e0_2 ignoredIterator = j7.g0_2.Y;
                                                    trackInfos = w0_2.d0;
                                                } else {
                                                    trackInfos = l0_2.a(client.g0, rtpInfo);
                                                }
                                            } catch (h0_2 parseError) {
                                                j7.e0_2 ignoredIterator = j7.g0_2.Y;
                                                trackInfos = w0_2.d0;
                                            }
                                            j7.g0_2 trackList = j7.g0_2.k(trackInfos);
                                            int state = client.n0;
                                            // The state must be 1 or 2 here, and it becomes 2.
                                            y6_2.p(state == 1 || state == 2);
                                            client.n0 = 2;
                                            if (client.l0 == null) {
                                                // The keep-alive is created only once, with half of
                                                // the stored session timeout k0 as its period; a k0
                                                // of 60 gives an interval of 30. Z stops the same
                                                // keep-alive from being posted twice.
                                                long interval = client.k0 / 2L;
                                                b3.o_2 keepAlive = new b3.o_2(client, interval);
                                                client.l0 = keepAlive;
                                                if (!keepAlive.Z) {
                                                    keepAlive.Z = true;
                                                    keepAlive.X.postDelayed(keepAlive, interval);
                                                }
                                            }
                                            client.r0 = -9223372036854775807L;
                                            // r0 is reset before the start time from the Range
                                            // timing and the track list are passed to Y.
                                            client.Y.d(l2.g0_2.M(timing.a), trackList);
                                            return;
                                        }
                                    case 10:
                                        {
                                            String session = headers.b("Session");
                                            String transport = headers.b("Transport");
                                            // Code 10: Session and Transport are both required; a
                                            // missing one raises the parse error that is caught
                                            // below and reported to the client.
                                            if (session == null || transport == null) {
                                                throw h0_2.b("Missing mandatory session or transport header", null);
                                            }
                                            b3.h0_2 sessionHeader = b3.i0_2.c(session);
                                            // The state must not be -1; it becomes 1, and the
                                            // session id and timeout from the Session header are
                                            // stored before client.b() runs.
                                            y6_2.p(client.n0 != -1);
                                            client.n0 = 1;
                                            client.j0 = (String) sessionHeader.Y;
                                            client.k0 = sessionHeader.X;
                                            client.b();
                                            return;
                                        }
                                    default:
                                        throw new IllegalStateException();
                                }
                            } catch (h0_2 parseError) {
                                error = parseError;
                            } catch (IllegalArgumentException argumentError) {
                                error = argumentError;
                            }
                            b3.p_2.a(client, new androidx.datastore.preferences.protobuf.k_2(error));
                        }
                    } else {
                        // A request from the server: answer it with 405.
                        Matcher matcher = b3.i0_2.a.matcher((CharSequence) lines.get(0));
                        // The method and URI are parsed only as checks, since a bad value throws
                        // here. The body is joined and then discarded.
                        y6_2.e(matcher.matches());
                        String methodText = matcher.group(1);
                        methodText.getClass();
                        b3.i0_2.a(methodText);
                        String uriText = matcher.group(2);
                        uriText.getClass();
                        Uri.parse(uriText);
                        int separatorIndex = lines.indexOf("");
                        y6_2.e(separatorIndex > 0);
                        List headerLines = lines.subList(1, separatorIndex);
                        a6.g headerBuilder = new a6.g(2);
                        headerBuilder.s(headerLines);
                        b3.q_2 headers = new b3.q_2(headerBuilder);
                        String lineSeparator = b3.i0_2.h;
                        new i7.f_2(lineSeparator, 0).b(lines.subList(separatorIndex + 1, lines.size()));
                        String cseqText = headers.b("CSeq");
                        cseqText.getClass();
                        int cseq = Integer.parseInt(cseqText);
                        b3.p_2 owner = (b3.p_2) sender.c0;
                        String clientName = owner.Z;
                        String sessionId = owner.j0;
                        // The reply reuses the request's CSeq along with the owner's name and
                        // session id, and has status 405 and an empty body.
                        a6.g responseHeaderBuilder = new a6.g(clientName, sessionId, cseq);
                        b3.q_2 responseHeaders = new b3.q_2(responseHeaderBuilder);
                        a6.h_2 response = new a6.h_2(405, responseHeaders, "");
                        b3.q_2 builtHeaders = (b3.q_2) response.Z;
                        int responseStatus = response.Y;
                        // A reply without a CSeq header fails this check before it is serialised.
                        y6_2.e(builtHeaders.b("CSeq") != null);
                        j7.d0_2 messageLines = new j7.d0_2(4);
                        w0_2 serialized;
                        serialize:
                        {
                            String reason;
                            // Maps the status to its reason phrase, so 405 gives the first line
                            // RTSP/1.0 405 Method Not Allowed. An unlisted status calls o.w_2.a()
                            // and leaves serialized null.
                            switch (responseStatus) {
                                case 200:
                                    reason = "OK";
                                    break;
                                case 301:
                                    reason = "Move Permanently";
                                    break;
                                case 302:
                                    reason = "Move Temporarily";
                                    break;
                                case 400:
                                    reason = "Bad Request";
                                    break;
                                case 401:
                                    reason = "Unauthorized";
                                    break;
                                case 404:
                                    reason = "Not Found";
                                    break;
                                case 405:
                                    reason = "Method Not Allowed";
                                    break;
                                case 454:
                                    reason = "Session Not Found";
                                    break;
                                case 455:
                                    reason = "Method Not Valid In This State";
                                    break;
                                case 456:
                                    reason = "Header Field Not Valid";
                                    break;
                                case 457:
                                    reason = "Invalid Range";
                                    break;
                                case 461:
                                    reason = "Unsupported Transport";
                                    break;
                                case 500:
                                    reason = "Internal Server Error";
                                    break;
                                case 505:
                                    reason = "RTSP Version Not Supported";
                                    break;
                                default:
                                    o.w_2.a();
                                    serialized = null;
                                    break serialize;
                            }
                            String ignoredSeparator = l2.g0_2.a;
                            Locale locale = Locale.US;
                            messageLines.b("RTSP/1.0 " + responseStatus + " " + reason);
                            j7.h0_2 headerMap = builtHeaders.a;
                            // Each header name is written once per value as name: value, formatted
                            // with Locale.US.
                            Iterator iterator = headerMap.c0.keySet().h_4();
                            while (iterator.hasNext()) {
                                String name = (String) iterator.next();
                                j7.g0_2 values = headerMap.g(name);
                                for (int index = 0; index < values.size(); index++) {
                                    Object[] args = {name, values.get(index)};
                                    messageLines.b(String.format(Locale.US, "%s: %s", args));
                                }
                            }
                            // A blank line separates the headers from the body, the same layout
                            // the parsing above expects.
                            messageLines.b("");
                            messageLines.b((String) response.c0);
                            serialized = messageLines.f();
                        }
                        // The serialized lines are handed to owner.h0 through b().
                        owner.h0.b(serialized);
                        int lastCseq = sender.Y;
                        cseq++;
                        // The sender's counter Y rises to at least one past the server's CSeq:
                        // CSeq 7 with Y of 5 makes Y 8, while a Y of 10 stays 10.
                        sender.Y = Math.max(lastCseq, cseq);
                    }
                    return;
                }
            case 3:
                {
                    e0_2 stream = (e0_2) first;
                    byte[] bytes = (byte[]) second;
                    // getClass() makes a null stream throw before the try, so only failures from
                    // write itself are swallowed.
                    stream.getClass();
                    try {
                        stream.X.write(bytes);
                    } catch (Exception e) {
                        // Write failures are ignored.
                    }
                    return;
                }
            case 4:
                // Kinds 4 to 6 hand both operands to static methods of the classes named on each
                // line.
                AudioSwitchManager.d((AudioSwitchManager) first, (Class) second);
                return;
            case 5:
                AnyThreadResult.a((AnyThreadResult) first, second);
                return;
            case 6:
                AnyThreadSink.a((AnyThreadSink) first, second);
                return;
            case 7:
                {
                    d0.c_2 config = (d0.c_2) first;
                    ((e1_2) second).e(config);
                    return;
                }
            case 8:
                {
                    // Kind 8: releases camera resources and then completes the completer with
                    // null. The getAndSet on j lets only the first call stop the presence parts;
                    // later calls go straight to the executor and thread.
                    d0.x_2 camera = (d0.x_2) first;
                    c1.i_2 completer = (c1.i_2) second;
                    z_2 presence = camera.g;
                    if (!((AtomicBoolean) presence.j).getAndSet(true)) {
                        o.c_2 tracker = (o.c_2) presence.e;
                        tracker.getClass();
                        // f is cleared first, then c, e and d are reset while holding the
                        // tracker's lock b.
                        tracker.f = false;
                        synchronized (tracker.b) {
                            tracker.c = null;
                            tracker.e = 0;
                            tracker.d.clear();
                            Unit unit = Unit.INSTANCE;
                        }
                        o.g0_2 source = (o.g0_2) presence.f;
                        source.getClass();
                        Log.i("PipePresenceSrc", "Stopping camera ID flow collection.");
                        // Only the call that flips h from true to false cancels the job and clears
                        // i, so concurrent stops cancel it once.
                        if (((AtomicBoolean) source.h).compareAndSet(true, false)) {
                            l1_2 job = (s1_2) source.i;
                            if (job != null) {
                                job.b(null);
                            }
                            source.i = null;
                        }
                        // The value is read only when a() reports true. d marks it as done, and a
                        // second attempt throws IllegalStateException.
                        if (((x9.i_2) presence.a).a()) {
                            w.x_2 value = (w.x_2) ((x9.i_2) presence.a).getValue();
                            synchronized (value.c) {
                                if (value.d) {
                                    throw new IllegalStateException("Check failed.");
                                }
                                ((b0.h_2) value.a.e.get()).b();
                                value.d = true;
                            }
                        }
                    }
                    // When the thread f exists, an executor of type d0.p_2 is shut down under its
                    // lock X before f quits; executors of any other type are not shut down here.
                    if (camera.f != null) {
                        Executor executor = camera.d;
                        if (executor instanceof d0.p_2) {
                            d0.p_2 wrappedExecutor = (d0.p_2) executor;
                            Object lock = wrappedExecutor.X;
                            synchronized (lock) {
                                if (!wrappedExecutor.Y.isShutdown()) {
                                    wrappedExecutor.Y.shutdown();
                                }
                            }
                        }
                        camera.f.quit();
                    }
                    // Reached on every path that does not throw, including when f is null.
                    completer.a(null);
                    return;
                }
            case 9:
                {
                    // Kind 9: a() runs on the primary first, then on the secondary only when it is
                    // present.
                    u1_2 primary = (u1_2) first;
                    u1_2 secondary = (u1_2) second;
                    primary.a();
                    if (secondary != null) {
                        secondary.a();
                    }
                    return;
                }
            case 10:
                {
                    j1_2 config = (j1_2) first;
                    ((e1_2) second).e(config);
                    return;
                }
            case 11:
                ((m1_2) first).b((d2) second);
                return;
            case 12:
                ((l2.f_2) first).accept(second);
                return;
            case 13:
                ((x0_2) first).E((b0_2) second);
                return;
            case 14:
                ((h.d_2) first).d((Typeface) second);
                return;
            case 15:
                {
                    // Kinds 15 and 16 send an event or a barcode error to the sink in Y; when
                    // there is no sink, the value is dropped.
                    a3.b_2 handler = (a3.b_2) first;
                    Object event = second;
                    w8.h_2 sink = (w8.h_2) handler.Y;
                    if (sink != null) {
                        sink.success(event);
                    }
                    return;
                }
            case 16:
                {
                    a3.b_2 handler = (a3.b_2) first;
                    String message = (String) second;
                    w8.h_2 sink = (w8.h_2) handler.Y;
                    if (sink != null) {
                        sink.error("MOBILE_SCANNER_BARCODE_ERROR", message, null);
                    }
                    return;
                }
            case 17:
                {
                    // Kind 17: waits on the future; the callback runs only if get() throws, as on
                    // failure, cancellation or interruption.
                    Future future = (n7.b_2) first;
                    ma.a_2 callback = (ma.a_2) second;
                    try {
                        future.get();
                    } catch (Exception e) {
                        callback.a();
                    }
                    return;
                }
            case 18:
                {
                    // Kinds 18 and 19 answer the pending result g0 once and then clear it, so a
                    // later delivery finds null and sends nothing.
                    i8.y_2 scanner = (i8.y_2) first;
                    List barcodes = (List) second;
                    v8.o_2 result = scanner.g0;
                    if (result != null) {
                        result.success(y9.u_2.c(new x9.f_2("name", "barcode"), new x9.f_2("data", barcodes)));
                    }
                    scanner.g0 = null;
                    return;
                }
            case 19:
                {
                    i8.y_2 scanner = (i8.y_2) first;
                    String message = (String) second;
                    v8.o_2 result = scanner.g0;
                    if (result != null) {
                        result.error("MOBILE_SCANNER_BARCODE_ERROR", message, null);
                    }
                    scanner.g0 = null;
                    return;
                }
            case 20:
                {
                    // Kind 20: answers the result with a map of eight entries built from the start
                    // info, with width and height nested under size.
                    v8.o_2 result = (v8.o_2) first;
                    x9.f_2[] entries = new x9.f_2[8];
                    x9.f_2[] sizeEntries = new x9.f_2[2];
                    j8.d_2 startInfo = (j8.d_2) second;
                    Long textureId = startInfo.g;
                    x9.f_2 textureEntry = new x9.f_2("textureId", textureId);
                    Double width = startInfo.a;
                    sizeEntries[0] = new x9.f_2("width", width);
                    Double height = startInfo.b;
                    sizeEntries[1] = new x9.f_2("height", height);
                    entries[0] = textureEntry;
                    Map size = y9.u_2.c(sizeEntries);
                    entries[1] = new x9.f_2("size", size);
                    String naturalOrientation = startInfo.c;
                    entries[2] = new x9.f_2("naturalDeviceOrientation", naturalOrientation);
                    Boolean handlesCropAndRotation = startInfo.e;
                    entries[3] = new x9.f_2("handlesCropAndRotation", handlesCropAndRotation);
                    Integer sensorOrientation = startInfo.d;
                    entries[4] = new x9.f_2("sensorOrientation", sensorOrientation);
                    Integer torchState = startInfo.f;
                    entries[5] = new x9.f_2("currentTorchState", torchState);
                    Integer cameraCount = startInfo.h;
                    entries[6] = new x9.f_2("numberOfCameras", cameraCount);
                    Integer cameraDirection = startInfo.i;
                    entries[7] = new x9.f_2("cameraDirection", cameraDirection);
                    result.success(y9.u_2.c(entries));
                    return;
                }
            case 21:
                reportStartError();
                return;
            case 22:
                removeMatchingKeys();
                return;
            case 23:
                forwardObserver();
                return;
            case 24:
                forwardCallback();
                return;
            case 25:
                releaseUser();
                return;
            case 26:
                checkSurfaceTermination();
                return;
            case 27:
                initAudioManager();
                return;
            case 28:
                updateAndPost();
                return;
            default:
                {
                    // Any other kind: registers a receiver wrapping the monitor for
                    // connectivity-change broadcasts on the given context.
                    l2.q_2 monitor = (l2.q_2) first;
                    Context context = (Context) second;
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                    context.registerReceiver(new e8.a_2(2, monitor), filter);
                    return;
                }
        }
    }
}
