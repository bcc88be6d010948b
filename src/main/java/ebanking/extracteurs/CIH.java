/*
 * Reads one account's number, holder name, balance and operations from a web banking site built on
 * ASP.NET forms. authentification fills the home page login form and sends it as an asynchronous
 * partial postback, then parses the HTML fragment out of the delta response. dumpDocuments replays
 * the first account link's postback to select that account, then fetches the account detail page
 * that extractionResponse parses. Each request made by hand passes the stored cookies and saves
 * the response cookies, so the session carries from login to logout.
 */
package ebanking.extracteurs;

import ebanking.beans.Compte;
import ebanking.beans.Transaction;
import ebanking.utils.FilesUtils;
import ebanking.utils.MDate;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.FormElement;
import org.jsoup.select.Elements;

public class CIH extends Extracteur {

    private final static String PASSWORD = "";
    private final static String USERNAME = "";
    private final static String SRV_URL = "https://www.cihnet.co.ma/";

    @Override
    protected Compte extractionResponse(List<Document> listeDocs) throws IOException {
        Compte compte = new Compte();
        List<Transaction> trs = new ArrayList<>();
        Document doc = listeDocs.get(0);
        // The account panel's cells are read by position: 0 is the number, 1 is the holder name,
        // and 3 is the balance.
        Elements elms = doc.getElementById("Main_ctl00_CCpt_Panel1_0").select("td");
        compte.setNumeroCompte(elms.get(0).text());
        // The MONSIEUR and MADAME prefixes are removed from the name, including the space after
        // them.
        compte.setBenefName(elms.get(1).text()
                .replace("MONSIEUR ","")
                .replace("MADAME ",""));
        compte.setSolde(getDecimalValue(elms.get(3).text()));
        compte.setListeTransactions(trs);

        for (Element trHtml : doc.getElementById("COperations").select("tbody > tr") ){
            Transaction tr = new Transaction();
            Elements tds = trHtml.select("td");
            tr.setDateExecution(MDate.converteToDate(tds.get(0).text()));
            tr.setDateValeur(MDate.converteToDate(tds.get(1).text()));
            tr.setDesc(tds.get(2).text());
            // A blank or "-" debit cell (column 3) means the row is a credit taken from column 4.
            // Any other value is a debit.
            if (StringUtil.isBlank(tds.get(3).text()) || "-".equals(tds.get(3).text())  ) {
                tr.setValeur(getDecimalValue(tds.get(4).text()));
                tr.setTypeTransaction("C");
            }else{
                tr.setValeur(getDecimalValue(tds.get(3).text()));
                tr.setTypeTransaction("D");
            }
            tr.setTransactionStatus(STATUS_COMPTA);
            trs.add(tr);
        }

        System.out.println(compte);
        return compte;
    }

    @Override
    protected boolean isAuthentified(Document doc) {
        // Counts as logged in when the parsed fragment has no message panel.
        return doc.getElementById("Main_ctl00_pnlMessage") == null;
    }

    @Override
    protected Document authentification() throws IOException {
        Document doc = jsoupGet(SRV_URL);

        // The clear button is a submit input that jsoup would otherwise include in the form data,
        // so its markup is removed before parsing.
        FormElement form = (FormElement) Jsoup.parse(doc.outerHtml()
                .replace("<input type=\"submit\" name=\"ctl00$Main$ctl00$ident_btn_cancel\" value=\"Effacer\" onclick=\"ident_reset();return false;\" id=\"Main_ctl00_ident_btn_cancel\" class=\"btns_auth ie_btnsannuler\">","")
        )
                .select("form").first();
        form.setBaseUri(SRV_URL);
        Element elem = form.getElementById("Main_ctl00_txtHBLogin");
        elem.attr("value", getUsername());
        elem = form.getElementById("Main_ctl00_ident_pos");
        // The real password goes into the ident_pos field, while the visible password field gets a
        // mask of the same length. For example, a 6-character password gives "******".
        elem.attr("value", getPassword() );
        String etoilePw = "";
        for(int k = 0; k<getPassword().length();k++){
            etoilePw = etoilePw.concat("*");
        }
        form.append(" <input type=\"password\" name=\"ctl00$Main$ctl00$txtPwd\" id=\"Main_ctl00_txtPwd\" value= \"" + etoilePw +"\"> ");
        // These appended fields, with the two headers below, make the server answer as it does for
        // a partial page update rather than a full page.
        form.append(" <input type=\"text\" name=\"__ASYNCPOST\" id=\"__ASYNCPOST\" value=\"true\" > ");
        form.append(" <input type=\"text\" name=\"ctl00$ScriptManager1\" id=\"ctl00$ScriptManager1\" value=\"ctl00$Main$ctl00$UPDATEPANELLOGIN|ctl00$Main$ctl00$btn\" > ");
        Connection con = form.submit().header("X-MicrosoftAjax", "Delta=true").header("X-Requested-With", "XMLHttpRequest").timeout(getTimeout()).cookies(getCookies());
        Connection.Response response = con.execute();
        setCookies(response.cookies());
        String bodyAjax = new String(response.bodyAsBytes());
        // Keeps the text from one character before the first "<h2>" up to one character before the
        // next "|" that follows. If "<h2>" is missing, indexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        bodyAjax = bodyAjax.substring(bodyAjax.indexOf("<h2>") -1, bodyAjax.length());
        return Jsoup.parse(bodyAjax.substring(0, bodyAjax.indexOf("|") - 1));
    }

    @Override
    protected List<Document> dumpDocuments(Document auth) throws IOException {
        String url = SRV_URL + "default.aspx";

        ArrayList<Document> listeDocuments = new ArrayList<>();
        Document doc = jsoupGet(url);
        if (DEBUG)
            FilesUtils.saveToFile("doc1.txt", doc.outerHtml());
        Elements elems = doc.select(" script[^src] ");

        // The href looks like javascript:__doPostBack('target','arg'). Once the wrapper and quotes
        // are removed, it is split on the comma. For __doPostBack('x','') split drops the trailing
        // empty piece, so datas has length 1 and the argument is set to a single space.
        String href = doc.select("#itemPlaceholderContainer > tbody > tr > td:nth-child(1) > a ").first().attr("href");
        href = href.replace("javascript:__doPostBack(","");
        href = href.replace(")","");
        String datas[] = href.replace("'","").split(",");
        FormElement form = (FormElement) doc.select("form").first();
        form.setBaseUri(SRV_URL);
        Element elem = form.getElementById("__EVENTTARGET");
        elem.attr("value", datas[0]);
        elem = form.getElementById("__EVENTARGUMENT");
        elem.attr("value", datas.length == 1 ? " ":   datas[1]);
        // The fifth script with a src attribute is used here, so this depends on the page's script
        // order. Its combined-scripts query value is decoded and copied into the
        // toolkit hidden field.
        String src = elems.get(4).attr("src");
        src = URLDecoder.decode(src.substring(src.indexOf("_TSM_CombinedScripts_=") + "_TSM_CombinedScripts_=".length()), "UTF-8");
        form.getElementById("ToolkitScriptManager1_HiddenField").attr("value", src);

        // jsoup leaves disabled controls out of the form data, so disabling these buttons keeps
        // them from being posted. Removing the panel also drops every field inside it.
        form.getElementById("Disconnect_ctl00_MyPopUp_Disconnect1_Button1").attr("disabled", "disabled");
        form.getElementById("Disconnect_ctl00_MyPopUp_Disconnect1_Button4").attr("disabled", "disabled");
        form.getElementById("Disconnect_ctl00_MyPopUp_Disconnect1_disconnect").attr("disabled","disabled");
        form.getElementById("TimeoutControl1_btnContinued").attr("disabled", "disabled");
        form.getElementById("TimeoutControl1_btnExit").attr("disabled", "disabled");
        form.getElementById("TimeoutControl1_Panel1").remove();

        // Only the cookies from this postback are kept. Its body is not parsed, and the detail
        // page fetched next shows the selected account.
        Connection con = form.submit().timeout(getTimeout()).cookies(getCookies());
        System.out.println(con.request().method());
        System.out.println(con.request().url());
        Connection.Response response = con.execute();
        setCookies(response.cookies());
        System.out.println("Code retour " + response.statusCode());

        url = SRV_URL + "CompteDetail.aspx";
        doc = jsoupGet(url);
        listeDocuments.add(doc);
        return listeDocuments;
    }

    @Override
    public String getUsername() {
        return  StringUtil.isBlank(username) ? USERNAME: super.getUsername();
    }

    @Override
    public String getPassword() {
        return  StringUtil.isBlank(password) ? PASSWORD: super.getPassword();
    }

    @Override
    protected void logout() throws IOException {
        // Ends the server session by requesting the logout page.
        jsoupGet(SRV_URL + "logout.aspx");
    }

}
