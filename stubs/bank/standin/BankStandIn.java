/*
 * Stand-in for the banks' web sites, which can't be reached from here. One HTTPS server on
 * 127.0.0.1:443 serves every bank host that the extractors name; the JVM reaches it through
 * -Djdk.net.hosts.file=stubs/hosts and trusts it through -Djavax.net.ssl.trustStore=stubs/bank.p12.
 * The accounts come from a plain text file, stubs/bank/accounts.txt or the one named by -Dbank.data.
 * It checks each login, keeps the session by cookie and renders the pages that each extractor
 * reads, in the order it reads them. Start it alone with its main, or from a test with start().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BankStandIn implements HttpHandler {

    static class Account {
        String bank, login, password, holder, number, notice;
        double balance, card, coming;
        List<String[]> moves = new ArrayList<>(); // date, value date, label, amount, status
    }

    static class Session {
        Account account;
        boolean selected; // CIH: the account chosen by its postback
    }

    private static HttpsServer server;

    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, int[]> keypads = new ConcurrentHashMap<>(); // BMCI vkid -> cell of each digit
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Bank stand-in serving on https://127.0.0.1:443");
    }

    /** Starts the server once; a server already bound to the port (another class loader's) is kept. */
    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("bank.keystore", "stubs/bank.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new BankStandIn(System.getProperty("bank.data", "stubs/bank/accounts.txt")));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    BankStandIn(String dataFile) throws IOException {
        Account account = null;
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\|");
            if (f[0].equals("account")) {
                account = new Account();
                account.bank = f[1];
                account.login = f[2];
                account.password = f[3];
                account.holder = f[4];
                account.number = f[5];
                account.balance = Double.parseDouble(f[6]);
                accounts.add(account);
            } else if (f[0].equals("move")) {
                account.moves.add(new String[] {f[1], f[2], f[3], f[4], f.length > 5 ? f[5] : ""});
            } else if (f[0].equals("card")) {
                account.card = Double.parseDouble(f[1]);
            } else if (f[0].equals("coming")) {
                account.coming = Double.parseDouble(f[1]);
            } else if (f[0].equals("notice")) {
                account.notice = f[1];
            }
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> form = params(ex.getRequestURI().getRawQuery());
            form.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII)));
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            Session session = cookie == null ? null : sessions.get(cookie.replaceAll(".*SID=([^;]*).*", "$1"));
            Object page;
            switch (host) {
                case "bpnet.gbp.ma":
                    page = bp(ex, path.toLowerCase(Locale.ROOT), form, session(session, "BP"));
                    break;
                case "www.bmcedirect.ma":
                    page = bmce(ex, path, form, session(session, "BMCE"));
                    break;
                case "www.bmcinet.net":
                    page = bmci(ex, form, session(session, "BMCI"));
                    break;
                case "www.cihnet.co.ma":
                    page = cih(ex, path.toLowerCase(Locale.ROOT), form, session(session, "CIH"));
                    break;
                case "attijarinet.attijariwafa.com":
                    page = awb(ex, path, form, session(session, "AWB"));
                    break;
                case "cdmnet.creditdumaroc.ma":
                    page = cdm(ex, path, form, session(session, "CDM"));
                    break;
                case "sgconnect.sgmaroc.com":
                    page = sg(ex, path, form, session(session, "SG"));
                    break;
                case "ebanking.tgr.gov.ma":
                    page = tgr(ex, path, form, session(session, "TGR"));
                    break;
                default:
                    page = null;
            }
            if (page == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body;
            if (page instanceof byte[]) {
                body = (byte[]) page;
                ex.getResponseHeaders().set("Content-Type", "image/bmp");
            } else {
                body = ((String) page).getBytes(StandardCharsets.UTF_8);
                if (!ex.getResponseHeaders().containsKey("Content-Type"))
                    ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- sessions and helpers

    private static Session session(Session session, String bank) {
        return session != null && session.account.bank.equals(bank) ? session : null;
    }

    /** Opens a session for the account of that login and password, or answers null. */
    private Session login(HttpExchange ex, String bank, String login, String password) {
        for (Account account : accounts) {
            if (account.bank.equals(bank) && account.login.equals(login) && account.password.equals(password)) {
                Session session = new Session();
                session.account = account;
                String id = UUID.randomUUID().toString();
                sessions.put(id, session);
                ex.getResponseHeaders().add("Set-Cookie", "SID=" + id + "; Path=/; Secure");
                return session;
            }
        }
        return null;
    }

    private static Map<String, String> params(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty())
            return params;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String html(String body) {
        return "<html><head><title>Banque en ligne</title></head><body>" + body + "</body></html>";
    }

    private static String loginPage(String action, String user, String password, boolean refused) {
        return html((refused ? "<p class=\"erreur\">Identifiant ou mot de passe incorrect.</p>" : "")
                + "<form method=\"post\" action=\"" + action + "\"><input type=\"text\" name=\"" + user
                + "\"><input type=\"password\" name=\"" + password + "\"><input type=\"submit\" value=\"Valider\"></form>");
    }

    private static String money(double amount) {
        return String.format(Locale.FRANCE, "%.2f", amount);
    }

    private static double amount(String[] move) {
        return Double.parseDouble(move[3]);
    }

    /** The debit and credit cells of a movement, the empty one holding {@code empty}. */
    private static String debitCredit(String[] move, String empty, String suffix) {
        double amount = amount(move);
        return amount < 0 ? "<td>" + money(-amount) + suffix + "</td><td>" + empty + "</td>"
                : "<td>" + empty + "</td><td>" + money(amount) + suffix + "</td>";
    }

    // ---------------------------------------------------------------- Banque Populaire

    private Object bp(HttpExchange ex, String path, Map<String, String> form, Session session) {
        String login = loginPage("/identification/controle.asp", "Contrat", "Password", false);
        if (path.equals("/identification/controle.asp")) {
            return login(ex, "BP", form.get("Contrat"), form.get("Password")) != null ? html("<p>Connexion...</p>")
                    : loginPage("/identification/controle.asp", "Contrat", "Password", true);
        }
        if (session == null)
            return path.equals("/") || path.startsWith("/compte/") ? login : null;
        Account a = session.account;
        if (path.equals("/compte/index2.asp")) {
            return html("<table id=\"entete\"><tr><td>Banque Populaire</td></tr><tr><td><table><tr><td><table><tr><td>"
                    + a.holder + " :</td><td>Derni\u00e8re connexion</td></tr></table></td></tr></table></td></tr></table>");
        }
        if (path.equals("/compte/syn_cpt.asp")) {
            return html("<form><table><tr><td><table><tr><td><table><tr><td><table>"
                    + "<tr><th>Compte</th><th>Solde</th></tr>"
                    + "<tr><td><div><a href=\"Mvt_Cpt.asp?cpt=1\"><b><font>" + a.number + "</font></b></a></div></td><td>"
                    + money(a.balance) + "</td></tr></table></td></tr></table></td></tr></table></td></tr></table></form>");
        }
        if (path.equals("/compte/mvt_cpt.asp")) {
            // Three heading rows and three closing rows around the movements, oldest first.
            StringBuilder rows = new StringBuilder("<tr><th colspan=\"6\">Mouvements</th></tr>"
                    + "<tr><th>Date</th><th>Valeur</th><th>Libell\u00e9</th><th></th><th>D\u00e9bit</th><th>Cr\u00e9dit</th></tr>"
                    + "<tr><td colspan=\"6\"></td></tr>");
            List<String[]> moves = new ArrayList<>(a.moves);
            Collections.reverse(moves);
            for (String[] m : moves) {
                rows.append("<tr><td>").append(shortDate(m[0])).append("</td><td>").append(shortDate(m[1]))
                        .append("</td><td>").append(m[2]).append("</td><td></td>").append(debitCredit(m, "&nbsp;", ""))
                        .append("</tr>");
            }
            rows.append("<tr><td colspan=\"6\"></td></tr><tr><td>Solde</td></tr><tr><td colspan=\"6\"></td></tr>");
            return html("<form><table><tr><td><table><tr><td><table>"
                    + "<tr><td>Compte</td></tr><tr><td>" + a.number + "</td></tr><tr><td>" + a.holder + "</td></tr>"
                    + "<tr><td>Solde</td><td>:</td><td>" + money(a.balance) + " DIRHAM</td></tr>"
                    + "</table></td></tr></table></td></tr><tr><td></td></tr><tr><td></td></tr>"
                    + "<tr><td><table><tr><td><table><tr><td><table>" + rows
                    + "</table></td></tr></table></td></tr></table></td></tr></table></form>");
        }
        return path.equals("/") ? login : null;
    }

    private static String shortDate(String date) {
        return date.substring(0, 6) + date.substring(8);
    }

    // ---------------------------------------------------------------- BMCE

    private Object bmce(HttpExchange ex, String path, Map<String, String> form, Session session) {
        String auth = "https://www.bmcedirect.ma/fr/identification/default.cgi";
        if (path.equals("/fr/identification/identification.cgi"))
            return loginPage(auth, "_cm_user", "_cm_pwd", false);
        if (path.equals("/fr/identification/default.cgi")) {
            return login(ex, "BMCE", form.get("_cm_user"), form.get("_cm_pwd")) != null
                    ? html("<p>Bienvenue sur BMCE Direct</p>") : loginPage(auth, "_cm_user", "_cm_pwd", true);
        }
        if (!path.startsWith("/fr/banque/"))
            return null;
        if (session == null)
            return loginPage(auth, "_cm_user", "_cm_pwd", false);
        Account a = session.account;
        if (path.equals("/fr/banque/situation_financiere.cgi")) {
            return html("<div id=\"e_contentOK\"><p>Bienvenue <span>" + a.holder + "</span></p></div>"
                    + "<div id=\"e_contenu\"><div><div class=\"a_blocfctl lister\"><table>"
                    + "<tr><th>Compte</th><th>Solde</th></tr>"
                    + "<tr><td class=\"i g\"><a href=\"mouvements.cgi?compte=1\">" + a.number + " COMPTE CHEQUE</a></td><td>"
                    + money(a.balance) + " MAD</td></tr></table></div></div></div>");
        }
        if (path.equals("/fr/banque/mouvements.cgi")) {
            StringBuilder rows = new StringBuilder();
            for (String[] m : a.moves)
                rows.append("<tr><td>").append(m[0]).append("</td><td>").append(m[2]).append("</td>")
                        .append(debitCredit(m, "&nbsp;", " MAD")).append("</tr>");
            return html("<div id=\"e_contenu\"><div><div class=\"a_blocfctl lister\">"
                    + "<table class=\"fiche\"><tr><td>" + money(a.balance) + " MAD</td></tr></table>"
                    + "<table class=\"liste\"><thead><tr><th>Date</th><th>Libell\u00e9</th><th>D\u00e9bit</th><th>Cr\u00e9dit</th></tr></thead><tbody>"
                    + rows + "</tbody></table></div></div></div>");
        }
        return null;
    }

    // ---------------------------------------------------------------- BMCI

    /**
     * The site sends UTF-8 while it declares ISO-8859-1, so its accented words reach the extractor as
     * the extractor spells them. Pages are chosen by the p0 parameter, the login post by o.
     */
    private Object bmci(HttpExchange ex, Map<String, String> form, Session session) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=iso-8859-1");
        String page = form.getOrDefault("p0", "");
        if (page.equals("idesai.tht") && !form.containsKey("o")) {
            // A new keypad for each login page: the cell of each digit, drawn at random among 25.
            List<Integer> cells = new ArrayList<>();
            for (int i = 0; i < 25; i++)
                cells.add(i);
            Collections.shuffle(cells, random);
            int[] keypad = new int[10];
            for (int d = 0; d < 10; d++)
                keypad[d] = cells.get(d);
            String vkid = Long.toHexString(random.nextLong());
            keypads.put(vkid, keypad);
            return html("<form method=\"post\" action=\"dciweb.htm?o=0001&amp;t=i\"><input type=\"text\" name=\"p0\">"
                    + "<input type=\"hidden\" name=\"vkid\" value=\"" + vkid + "\"><input type=\"hidden\" name=\"p1\">"
                    + "<div class=\"col1\"><img src=\"dciweb.htm?p0=clavier&amp;vkid=" + vkid + "\"></div></form>");
        }
        if (page.equals("clavier")) {
            int[] keypad = keypads.get(form.get("vkid"));
            return keypad == null ? null : keypadImage(keypad);
        }
        if ("0001".equals(form.get("o"))) {
            int[] keypad = keypads.remove(form.getOrDefault("vkid", ""));
            String digits = "";
            for (char letter : form.getOrDefault("p1", "").toCharArray())
                for (int d = 0; keypad != null && d < 10; d++)
                    if (keypad[d] == letter - 'A')
                        digits += d;
            Session logged = keypad == null ? null : login(ex, "BMCI", form.get("p0"), digits);
            if (logged == null)
                return html("<script>function doRedirect(){location.href='dciweb.htm?p0=idesai.tht&t=p';}doRedirect();</script>");
            return html("<p>Bienvenue</p>" + (logged.account.notice == null ? "" : "<div id=\"cad\">" + logged.account.notice + "</div>"));
        }
        if (session == null)
            return html("<script>doRedirect();</script>");
        Account a = session.account;
        if (page.equals("sollst.tht")) {
            return html("<center><div>BMCI</div><div><h1>Synth\u00e8se</h1><p>Vos comptes</p><table>"
                    + "<tr><th>Type</th><th>Compte</th><th>Devise</th><th>Titulaire</th><th>Solde</th><th>Encours carte</th><th>\u00c0 venir</th></tr>"
                    + "<tr><td>COMPTE CHEQUE</td><td>COMPTE&amp;nbsp" + a.number + "</td><td>MAD</td><td>" + a.holder + "</td>"
                    + "<td><nobr>" + money(a.balance) + "</nobr></td><td><a href=\"#\"><nobr>" + money(a.card)
                    + "</nobr></a></td><td><a href=\"#\"><nobr>" + money(a.coming) + "</nobr></a></td></tr></table></div></center>");
        }
        if (page.equals("rellst.tht")) {
            StringBuilder rows = new StringBuilder("<tr><th>Date</th><th>Libell\u00e9</th><th>Valeur</th><th>D\u00e9bit</th><th>Cr\u00e9dit</th></tr>");
            for (String[] m : a.moves)
                rows.append("<tr><td>").append(m[0]).append("</td><td>").append(m[2]).append("</td><td>").append(m[1])
                        .append("</td>").append(debitCredit(m, "&amp;nbsp;", "")).append("</tr>");
            return html("<table id=\"table_ecriture\">" + rows + "</table>");
        }
        return null;
    }

    /** A 5 x 5 grid whose cells at x = 5 + 26 column, y = 5 + 25 row show the digits' images. */
    private static byte[] keypadImage(int[] keypad) throws IOException {
        BufferedImage grid = new BufferedImage(135, 130, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < grid.getWidth(); x++)
            for (int y = 0; y < grid.getHeight(); y++)
                grid.setRGB(x, y, 0xFFFFFF);
        for (int d = 0; d < 10; d++) {
            BufferedImage digit;
            try (InputStream in = BankStandIn.class.getResourceAsStream("/bmci/_" + d + ".bmp")) {
                digit = ImageIO.read(in);
            }
            grid.createGraphics().drawImage(digit, 5 + 26 * (keypad[d] % 5), 5 + 25 * (keypad[d] / 5), null);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(grid, "bmp", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- CIH

    private static final String CIH_CANCEL = "<input type=\"submit\" name=\"ctl00$Main$ctl00$ident_btn_cancel\" value=\"Effacer\" "
            + "onclick=\"ident_reset();return false;\" id=\"Main_ctl00_ident_btn_cancel\" class=\"btns_auth ie_btnsannuler\">";
    private static final String CIH_ACCOUNT_LINK = "ctl00$Main$lvComptes$ctrl0$lnkCompte";

    /** An ASP.NET site: the login is a partial postback, the account is chosen by a full postback. */
    private Object cih(HttpExchange ex, String path, Map<String, String> form, Session session) {
        if (path.equals("/logout.aspx")) {
            sessions.values().remove(session);
            return html("<p>Vous \u00eates d\u00e9connect\u00e9.</p>");
        }
        if (form.containsKey("ctl00$Main$ctl00$txtHBLogin")) {
            String content = login(ex, "CIH", form.get("ctl00$Main$ctl00$txtHBLogin"), form.get("ctl00$Main$ctl00$ident_pos")) != null
                    ? " <h2>Espace client</h2><p>Connexion \u00e9tablie.</p> "
                    : " <h2>Authentification</h2><div id=\"Main_ctl00_pnlMessage\">Identifiant ou mot de passe incorrect.</div> ";
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            return content.length() + "|updatePanel|Main_ctl00_UPDATEPANELLOGIN|" + content + "|0|hiddenField|__EVENTTARGET||";
        }
        if (session == null || path.equals("/")) {
            return path.equals("/") || path.equals("/default.aspx") ? html("<form method=\"post\" action=\"./default.aspx\" id=\"form1\">"
                    + "<input type=\"text\" name=\"ctl00$Main$ctl00$txtHBLogin\" id=\"Main_ctl00_txtHBLogin\">"
                    + "<input type=\"hidden\" name=\"ctl00$Main$ctl00$ident_pos\" id=\"Main_ctl00_ident_pos\">"
                    + CIH_CANCEL + "<input type=\"submit\" name=\"ctl00$Main$ctl00$btn\" value=\"Valider\" id=\"Main_ctl00_btn\"></form>") : null;
        }
        Account a = session.account;
        if (path.equals("/default.aspx")) {
            if (form.containsKey("Disconnect$ctl00$MyPopUp$Disconnect1$disconnect"))
                sessions.values().remove(session);
            else if (CIH_ACCOUNT_LINK.equals(form.get("__EVENTTARGET")) && !form.getOrDefault("ToolkitScriptManager1_HiddenField", "").isEmpty())
                session.selected = true;
            StringBuilder scripts = new StringBuilder();
            for (int i = 1; i <= 4; i++)
                scripts.append("<script src=\"/WebResource.axd?d=").append(i).append("\"></script>");
            return "<html><head>" + scripts + "<script src=\"/default.aspx?_TSM_HiddenField_=ToolkitScriptManager1_HiddenField"
                    + "&amp;_TSM_CombinedScripts_=%3b%3bAjaxControlToolkit%2c+Version%3d3.0.20229.20843%3afr-FR\"></script></head><body>"
                    + "<form method=\"post\" action=\"./default.aspx\" id=\"form1\">"
                    + "<input type=\"hidden\" name=\"__EVENTTARGET\" id=\"__EVENTTARGET\" value=\"\">"
                    + "<input type=\"hidden\" name=\"__EVENTARGUMENT\" id=\"__EVENTARGUMENT\" value=\"\">"
                    + "<input type=\"hidden\" name=\"ToolkitScriptManager1_HiddenField\" id=\"ToolkitScriptManager1_HiddenField\" value=\"\">"
                    + "<table id=\"itemPlaceholderContainer\"><tr><td><a href=\"javascript:__doPostBack('" + CIH_ACCOUNT_LINK + "','')\">"
                    + a.number + "</a></td><td>" + money(a.balance) + "</td></tr></table>"
                    + "<input type=\"submit\" name=\"Disconnect$ctl00$MyPopUp$Disconnect1$Button1\" value=\"Oui\" id=\"Disconnect_ctl00_MyPopUp_Disconnect1_Button1\">"
                    + "<input type=\"submit\" name=\"Disconnect$ctl00$MyPopUp$Disconnect1$Button4\" value=\"Non\" id=\"Disconnect_ctl00_MyPopUp_Disconnect1_Button4\">"
                    + "<input type=\"submit\" name=\"Disconnect$ctl00$MyPopUp$Disconnect1$disconnect\" value=\"D\u00e9connexion\" id=\"Disconnect_ctl00_MyPopUp_Disconnect1_disconnect\">"
                    + "<div id=\"TimeoutControl1_Panel1\"><input type=\"submit\" name=\"TimeoutControl1$btnContinued\" value=\"Continuer\" id=\"TimeoutControl1_btnContinued\">"
                    + "<input type=\"submit\" name=\"TimeoutControl1$btnExit\" value=\"Quitter\" id=\"TimeoutControl1_btnExit\"></div></form></body></html>";
        }
        if (path.equals("/comptedetail.aspx")) {
            if (!session.selected)
                return html("<p>Aucun compte s\u00e9lectionn\u00e9.</p>");
            StringBuilder rows = new StringBuilder();
            for (String[] m : a.moves)
                rows.append("<tr><td>").append(m[0]).append("</td><td>").append(m[1]).append("</td><td>").append(m[2])
                        .append("</td>").append(debitCredit(m, "", "")).append("</tr>");
            return html("<div id=\"Main_ctl00_CCpt_Panel1_0\"><table><tr><td>" + a.number + "</td><td>" + a.holder
                    + "</td><td>MAD</td><td>" + money(a.balance) + "</td></tr></table></div>"
                    + "<table id=\"COperations\"><thead><tr><th>Date</th><th>Valeur</th><th>Libell\u00e9</th><th>D\u00e9bit</th><th>Cr\u00e9dit</th></tr></thead><tbody>"
                    + rows + "</tbody></table>");
        }
        return null;
    }

    // ---------------------------------------------------------------- Attijariwafa bank

    private Object awb(HttpExchange ex, String path, Map<String, String> form, Session session) {
        String login = loginPage("/particulier/security_check", "j_username", "j_password", false);
        if (path.equals("/particulier/security_check")) {
            return login(ex, "AWB", form.get("j_username"), form.get("j_password")) != null
                    ? html("<p>Bienvenue sur Attijarinet</p>") : loginPage("/particulier/security_check", "j_username", "j_password", true);
        }
        if (!path.startsWith("/particulier/"))
            return null;
        if (session == null)
            return login;
        Account a = session.account;
        if (path.equals("/particulier/comptes")) {
            return html("<div id=\"client\"><span class=\"nom\">" + a.holder + "</span></div><table id=\"comptes\"><tr>"
                    + "<td><a class=\"compte\" href=\"comptes/mouvements?compte=1\">" + a.number + "</a></td><td>"
                    + money(a.balance) + " MAD</td></tr></table>");
        }
        if (path.equals("/particulier/comptes/mouvements")) {
            StringBuilder rows = new StringBuilder();
            for (String[] m : a.moves)
                rows.append("<tr><td>").append(m[0]).append("</td><td>").append(m[1]).append("</td><td>").append(m[2])
                        .append("</td>").append(debitCredit(m, "", "")).append("</tr>");
            return html("<p>Solde : <span id=\"solde\">" + money(a.balance) + " MAD</span></p><table id=\"operations\"><thead><tr>"
                    + "<th>Date</th><th>Valeur</th><th>Libell\u00e9</th><th>D\u00e9bit</th><th>Cr\u00e9dit</th></tr></thead><tbody>"
                    + rows + "</tbody></table>");
        }
        return login;
    }

    // ---------------------------------------------------------------- Credit du Maroc

    private Object cdm(HttpExchange ex, String path, Map<String, String> form, Session session) {
        if (path.equals("/login")) {
            if (!ex.getRequestMethod().equals("POST"))
                return loginPage("/login", "identifiant", "motdepasse", false);
            Session logged = login(ex, "CDM", form.get("identifiant"), form.get("motdepasse"));
            if (logged == null)
                return loginPage("/login", "identifiant", "motdepasse", true);
            return html("<div id=\"client\">" + logged.account.holder + "</div><ul id=\"comptes\"><li>"
                    + "<a href=\"/operations?compte=1\">" + logged.account.number + "</a></li></ul>");
        }
        if (!path.equals("/operations"))
            return null;
        if (session == null)
            return loginPage("/login", "identifiant", "motdepasse", false);
        StringBuilder rows = new StringBuilder();
        for (String[] m : session.account.moves)
            rows.append("<tr><td>").append(m[0]).append("</td><td>").append(m[1]).append("</td><td>").append(m[2])
                    .append("</td><td>").append(money(amount(m))).append("</td><td>").append(m[4]).append("</td></tr>");
        return html("<p>Solde : <b id=\"solde\">" + money(session.account.balance) + "</b></p><table id=\"operations\"><thead><tr>"
                + "<th>Date</th><th>Valeur</th><th>Libell\u00e9</th><th>Montant</th><th>Statut</th></tr></thead><tbody>"
                + rows + "</tbody></table>");
    }

    // ---------------------------------------------------------------- Societe Generale

    private Object sg(HttpExchange ex, String path, Map<String, String> form, Session session) {
        String auth = "https://sgconnect.sgmaroc.com/identification/valider";
        if (path.equals("/identification"))
            return loginPage(auth, "codeClient", "codeSecret", false);
        if (path.equals("/identification/valider")) {
            Session logged = login(ex, "SG", form.get("codeClient"), form.get("codeSecret"));
            if (logged == null)
                return loginPage(auth, "codeClient", "codeSecret", true);
            return html("<div class=\"synthese\"><p class=\"titulaire\">" + logged.account.holder + "</p><p class=\"compte\">"
                    + "<a href=\"https://sgconnect.sgmaroc.com/mouvements?compte=1\">" + logged.account.number + "</a></p></div>");
        }
        if (!path.equals("/mouvements"))
            return null;
        if (session == null)
            return loginPage(auth, "codeClient", "codeSecret", false);
        StringBuilder rows = new StringBuilder();
        for (String[] m : session.account.moves)
            rows.append("<tr><td>").append(m[0]).append("</td><td>").append(m[2]).append("</td><td>").append(m[1])
                    .append("</td>").append(debitCredit(m, "", "")).append("</tr>");
        return html("<p class=\"solde\">Solde : <strong>" + money(session.account.balance) + "</strong></p><table class=\"mouvements\">"
                + "<thead><tr><th>Date</th><th>Libell\u00e9</th><th>Valeur</th><th>D\u00e9bit</th><th>Cr\u00e9dit</th></tr></thead><tbody>"
                + rows + "</tbody></table>");
    }

    // ---------------------------------------------------------------- Tresorerie Generale du Royaume

    private Object tgr(HttpExchange ex, String path, Map<String, String> form, Session session) {
        if (path.equals("/connexion")) {
            if (!ex.getRequestMethod().equals("POST"))
                return loginPage("/connexion", "login", "password", false);
            return login(ex, "TGR", form.get("login"), form.get("password")) != null
                    ? html("<p>Bienvenue</p>") : loginPage("/connexion", "login", "password", true);
        }
        if (!path.startsWith("/compte"))
            return null;
        if (session == null)
            return loginPage("/connexion", "login", "password", false);
        Account a = session.account;
        if (path.equals("/compte")) {
            return html("<table id=\"compte\"><thead><tr><th>Compte</th><th>Titulaire</th><th>Solde</th></tr></thead><tbody>"
                    + "<tr><td>" + a.number + "</td><td>" + a.holder + "</td><td>" + money(a.balance) + "</td></tr></tbody></table>");
        }
        if (path.equals("/compte/operations")) {
            StringBuilder rows = new StringBuilder();
            for (String[] m : a.moves)
                rows.append("<tr><td>").append(m[0]).append("</td><td>").append(m[1]).append("</td><td>").append(m[2])
                        .append("</td><td>").append(amount(m) < 0 ? "D" : "C").append("</td><td>").append(money(Math.abs(amount(m))))
                        .append("</td></tr>");
            return html("<table id=\"operations\"><thead><tr><th>Date</th><th>Valeur</th><th>Libell\u00e9</th><th>Sens</th>"
                    + "<th>Montant</th></tr></thead><tbody>" + rows + "</tbody></table>");
        }
        return null;
    }
}
