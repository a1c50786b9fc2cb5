// Stand-in (stubs/) for the VPN provider's API server and VPN endpoint, on this machine:
// - GET /signup registers a new random 32-character username and returns it;
// - GET /login?username=U answers a registered username with status "OK" and the settings below, any other with
//   status "ERROR";
// - the VPN endpoint, TCP and UDP on vpnPort, answers a line "username group" with "OK" when it signed the username
//   up, else "AUTH_FAILED"; a TCP link stays open until either side closes it.
// Settings: the defaults below, each replaced by a key=value argument. Each call of main starts a new run (the
// users stay, the links of the run before are dropped).
package vpnapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

public class ApiServer {

  static final String[] DEFAULTS = {
    "apiPort=8088", "vpnPort=443", "ip=127.0.0.1", "group=free", "mi=180", "timeout=30", "rate=5",
    "ads=0", "ad0=100",
    "connectAdProb=100", "resumeAdProb=100", "launchAdProb=100", "bannerProb=100", "shareProb=5", "rateProb=5",
    "launchIntId=launch-interstitial", "resumeIntId=resume-interstitial", "connectIntId=connect-interstitial",
    "bannerId=banner"
  };
  static final String[] INFO = {"ip", "group", "mi", "timeout", "rate", "ads", "ad0"};
  static final String[] DATA = {
    "connectAdProb", "resumeAdProb", "launchAdProb", "bannerProb", "shareProb", "rateProb",
    "launchIntId", "resumeIntId", "connectIntId", "bannerId"
  };

  static final Map<String, String> settings = new LinkedHashMap<String, String>();
  static final Set<String> users = Collections.synchronizedSet(new HashSet<String>());
  static final List<Closeable> run = Collections.synchronizedList(new ArrayList<Closeable>());
  static final List<Thread> listeners = new ArrayList<Thread>();
  static HttpServer http;

  public static synchronized void main(String[] args) throws IOException {
    stop();
    settings.clear();
    for (String[] list : new String[][] {DEFAULTS, args}) {
      for (String arg : list) {
        if (arg.contains("=")) {
          settings.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
      }
    }
    InetAddress local = InetAddress.getLoopbackAddress();
    http = HttpServer.create(new InetSocketAddress(local, Integer.parseInt(settings.get("apiPort"))), 0);
    http.createContext("/signup", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        String username = newUsername();
        users.add(username);
        JSONObject info = new JSONObject();
        info.put("username", username);
        answer(exchange, "OK", info);
      }
    });
    http.createContext("/login", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String username = "";
        if ((query != null) && query.startsWith("username=")) {
          username = URLDecoder.decode(query.substring("username=".length()), "UTF-8");
        }
        if (!users.contains(username)) {
          answer(exchange, "ERROR", new JSONObject());
          return;
        }
        JSONObject info = new JSONObject();
        JSONObject data = new JSONObject();
        for (String key : INFO) {
          info.put(key, settings.get(key));
        }
        for (String key : DATA) {
          data.put(key, settings.get(key));
        }
        info.put("data", data);
        answer(exchange, "OK", info);
      }
    });
    http.start();

    int vpnPort = Integer.parseInt(settings.get("vpnPort"));
    final ServerSocket tcp = new ServerSocket(vpnPort, 50, local);
    run.add(tcp);
    final DatagramSocket udp = new DatagramSocket(vpnPort, local);
    run.add(udp);
    listeners.add(new Thread(new Runnable() {
      public void run() {
        try {
          while (true) {
            final Socket link = tcp.accept();
            run.add(link);
            new Thread(new Runnable() {
              public void run() {
                serveLink(link);
              }
            }).start();
          }
        } catch (IOException closed) {
        }
      }
    }));
    listeners.add(new Thread(new Runnable() {
      public void run() {
        try {
          while (true) {
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            udp.receive(packet);
            byte[] reply = vpnAnswer(new String(packet.getData(), 0, packet.getLength(), "UTF-8")).getBytes("UTF-8");
            udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
          }
        } catch (IOException closed) {
        }
      }
    }));
    for (Thread listener : listeners) {
      listener.start();
    }
    System.out.println("ApiServer: API on http://" + local.getHostAddress() + ":" + settings.get("apiPort")
        + "/, VPN endpoint on TCP and UDP " + vpnPort);
  }

  static void stop() {
    if (http != null) {
      http.stop(0);
      http = null;
    }
    synchronized (run) {
      for (Closeable c : run) {
        try {
          c.close();
        } catch (IOException e) {
        }
      }
      run.clear();
    }
    // a socket closed under a blocked thread frees its port when that thread returns
    for (Thread listener : listeners) {
      try {
        listener.join();
      } catch (InterruptedException e) {
      }
    }
    listeners.clear();
  }

  static void serveLink(Socket link) {
    try {
      BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream(), "UTF-8"));
      String answer = vpnAnswer(String.valueOf(in.readLine()));
      link.getOutputStream().write((answer + "\n").getBytes("UTF-8"));
      if (answer.equals("OK")) {
        while (in.readLine() != null) {
        }
      }
      link.close();
    } catch (IOException e) {
    }
    run.remove(link);
  }

  static String vpnAnswer(String hello) {
    String username = hello.trim().split(" ")[0];
    return users.contains(username) ? "OK" : "AUTH_FAILED";
  }

  static String newUsername() {
    String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
    SecureRandom random = new SecureRandom();
    StringBuilder name = new StringBuilder();
    while (name.length() < 32) {
      name.append(chars.charAt(random.nextInt(chars.length())));
    }
    return name.toString();
  }

  static void answer(HttpExchange exchange, String status, JSONObject info) throws IOException {
    JSONObject body = new JSONObject();
    body.put("status", status);
    body.put("info", info);
    byte[] bytes = body.toJSONString().getBytes("UTF-8");
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, bytes.length);
    OutputStream out = exchange.getResponseBody();
    out.write(bytes);
    out.close();
  }
}
