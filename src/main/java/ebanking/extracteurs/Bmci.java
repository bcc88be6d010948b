/*
 * Reads one account's balance, pending amounts and booked history from a web banking site after
 * logging in through an image keypad. authentification loads the login page, downloads the keypad
 * image, cuts it into a 5 by 5 grid of cells by moving a cursor kept in instance fields, and
 * matches each cell against ten bundled digit bitmaps to re-encode the password before posting it.
 * dumpDocuments then returns the summary page, the history page and the login response, in that
 * order, and extractionResponse reads them by those positions.
 */
package ebanking.extracteurs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ebanking.beans.Compte;
import ebanking.beans.Transaction;
import ebanking.utils.MDate;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Cell geometry for divide: the first cell's top-left is at (5,5), each cell is 17 by 16 pixels,
 * and the next cell starts 26 pixels to the right or 25 pixels down. divide moves the X, Y, rows
 * and lines cursors as it goes.
 */
public class Bmci extends Extracteur {
    private final static String PASSWORD = "";
    private final static String USERNAME = "";
    private final static String URL_LOGIN = "https://www.bmcinet.net/part/fr/dciweb.htm?p0=idesai.tht&t=p";
    private final static String URL_DASHBOARD = "https://www.bmcinet.net/part/fr/dciweb.htm?o=0001&t=i";
    private final static String URL_DASHBOARD2 = "https://www.bmcinet.net/part/fr/dciweb.htm?p0=sollst.tht";
    private final static String URL_HISTORY = "https://www.bmcinet.net/part/fr/dciweb.htm?p0=rellst.tht&p1=0001&p2=&p3=&p4=&p5=&p6=&p7=&p8=&p9=&p10=&p11=&p12=&p14=";
    private final static char[] CHAR_MAP = {'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z'};

    private int rows = 5;
    private int initialRows = 5;
    private int lines = 5;
    private int initialX = 5;
    private int X = 5;
    private int Y = 5;
    private int addToX = 26;
    private int addToY = 25;
    private int w = 17;
    private int h = 16;

    @Override
    protected Compte extractionResponse(List<Document> listeDocs) throws IOException {
        // Index 1 is the history page, as ordered by dumpDocuments; a missing table throws
        // NullPointerException here.
        Element table = listeDocs.get(1).getElementById("table_ecriture");
        Elements historyRows = table.select("tr");
        List<Transaction> listeTransaction = new ArrayList<>();
        // Starts at 1 because row 0 is the table's header row.
        for (int i = 1; i < historyRows.size(); i++) {
                Transaction history = new Transaction();
                Elements tds = historyRows.get(i).select("td");
                history.setDateExecution(MDate.converteToDate(tds.get(0).text(), "dd/MM/yyyy"));
                history.setDateValeur(MDate.converteToDate(tds.get(2).text(), "dd/MM/yyyy"));
                history.setDesc(tds.get(1).text());
                // A non-zero amount in column 3 marks a debit; otherwise the amount is read from
                // column 4 as a credit.
                Double valeur = getDecimalValue(tds.get(3).text().replace("&nbsp;", ""));
                if (ZERO.compareTo(valeur)!=0){
                    history.setValeur(valeur);
                    history.setTypeTransaction("D");
                }else{
                    history.setValeur(getDecimalValue(tds.get(4).text().replace("&nbsp;", "")));
                    history.setTypeTransaction("C");
                }
                history.setTransactionStatus(STATUS_COMPTA);
                listeTransaction.add(history);
            }

        Document dashboard = listeDocs.get(0);
        Compte compte = new Compte();
        // Keeps at most LIMITE_TRANSACTION of the parsed rows, in page order; the reserved entries
        // below are inserted through this sub-list.
        compte.setListeTransactions(listeTransaction.subList(0,Math.min(listeTransaction.size(), LIMITE_TRANSACTION)));
        compte.setBenefName("B\u00e9n\u00e9ficiaire non identifi\u00e9(e)");
        // These selectors depend on the exact layout of the summary page: row 2 of the third table
        // holds the account number in cell 2, the balance in cell 5 and the two pending amounts in
        // cells 6 and 7.
        Elements elements = dashboard.select("body > center > div:nth-child(2) > table:nth-child(3) > tbody > tr:nth-child(2) > td:nth-child(2)");
        compte.setNumeroCompte(trim(elements.first().text().replace("COMPTE&nbsp","").trim()));
        elements = dashboard.select("body > center > div:nth-child(2) > table:nth-child(3) > tbody > tr:nth-child(2) > td:nth-child(5) > nobr ");
        compte.setSolde(getDecimalValue(elements.first().text()));

        elements = dashboard.select("body > center > div:nth-child(2) > table:nth-child(3) > tbody > tr:nth-child(2) > td:nth-child(6) > a > nobr");
        Double mnt = getDecimalValue(elements.first().text());
        // A pending card amount is added only when non-zero, as a reserved debit at the head of
        // the list.
        if (ZERO.compareTo(mnt)!=0){
            Transaction history = new Transaction();
            history.setDesc("Encours carte");
            history.setTypeTransaction("D");
            history.setValeur(mnt);
            history.setTransactionStatus(STATUS_RESERVE);
            compte.getListeTransactions().add(0, history);
        }
        // The upcoming movements go right after the pending card amount, or first without it.
        int index = ZERO.compareTo(mnt) != 0 ? 1 : 0;
        elements = dashboard.select("body > center > div:nth-child(2) > table:nth-child(3) > tbody > tr:nth-child(2) > td:nth-child(7) > a > nobr");
        mnt = getDecimalValue(elements.first().text());
        if (ZERO.compareTo(mnt)!=0){
            Transaction history = new Transaction();
            history.setDesc("Mouvements \u00c3\u00a0 venir");
            history.setTypeTransaction("D");
            history.setValeur(mnt);
            history.setTransactionStatus(STATUS_RESERVE);
            compte.getListeTransactions().add(index, history);
        }

        // Warning shown by the bank when the password has not been changed
        Document authDoc = listeDocs.get(2);
        // Index 2 is the login response; the "cad" block is looked up again to read its text.
        if(authDoc.getElementById("cad")!=null) {
            String elemMessage = authDoc.getElementById("cad").text();
            // The message is passed on only when it contains the reused-password warning. The
            // bank's instruction sentence is removed and the app's own instructions are appended.
            if ( elemMessage.indexOf("Vous utilisez le m\u00c3\u00aame mot de passe") >= 0) {
                elemMessage = elemMessage.replace("Pour le changer d\u00c3\u00a8s maintenant, nous vous invitons \u00c3\u00a0 cliquer sur le menu \"personnalisation de votre abonnement\" puis \"mot de passe\".","");
                elemMessage += "\n";
                elemMessage += "Merci de vous connecter \u00c3\u00a0 votre compte et modifier votre mot de passe.";
                elemMessage += "\n";
                elemMessage += "Noubliez pas de saisir votre nouveau passe sur l'app maBanque.";
                setMessage(elemMessage);
            }
        }

    return compte;
    }

    @Override
    protected boolean isAuthentified(Document doc) {
        // The session counts as open unless the page is missing or contains the redirect script
        // call.
        return doc!=null && !doc.outerHtml().contains("doRedirect();") ;
    }

    @Override
    protected Document authentification() throws IOException {
        Document document = jsoupGet(URL_LOGIN);
        // The login form's vkid token is posted back with the credentials; a page without it
        // throws IndexOutOfBoundsException.
        String vkid = document.select("input[name=vkid]").get(0).val();
        // The first image under .col1 is the keypad grid, and its src is resolved against the
        // site's base path.
        Elements elements = document.select(".col1 img");
        Element element = elements.get(0);
        URL url = new URL("https://www.bmcinet.net/part/fr/" + element.attr("src"));
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.connect();
        InputStream input = connection.getInputStream();
        Bitmap grille = BitmapFactory.decodeStream(input);
        input.close();
        connection.disconnect();

        // The password is not sent as typed: each digit is replaced by the letter for the grid
        // cell that shows it.
        String password = convertPassword(getPassword(), grille);
        return jsoupPost(URL_DASHBOARD, "p0", getUsername(), "vkid", vkid, "p1", password);
    }

    /**
     * Returns one letter per password character. Example: if cell 0 shows digit 1 and cell 12
     * shows digit 2, the password "12" becomes CHAR_MAP[0] + CHAR_MAP[12] = "AM". Only indexes 0
     * to 24 can occur because the grid has 25 cells.
     */
    private String convertPassword(String password, Bitmap grille) throws IOException {
        List<Bitmap> images = new ArrayList<>();
        chargerImagesFiles(images);
        Map<String, Integer> passwords = new HashMap<>();
        List<Bitmap> cells = divide(grille);
        for (int index= 0; index<cells.size() ; index++){
            Bitmap bitmap = cells.get(index);
            // Reference list index equals the digit, so the first matching reference names the
            // digit. Cells that match no reference, such as blanks, are left out of the map.
            if (bitmap.sameAs(images.get(0))){
                passwords.put("0", index);
            }else  if (bitmap.sameAs(images.get(1))) {
                passwords.put("1", index);
            }else if (bitmap.sameAs(images.get(2))) {
                passwords.put("2", index);
            }else if (bitmap.sameAs(images.get(3))) {
                passwords.put("3", index);
            }else  if (bitmap.sameAs(images.get(4))) {
                passwords.put("4", index);
            }else  if (bitmap.sameAs(images.get(5))) {
                passwords.put("5", index);
            }else if (bitmap.sameAs(images.get(6))) {
                passwords.put("6", index);
            }else if (bitmap.sameAs(images.get(7))) {
                passwords.put("7", index);
            }else if (bitmap.sameAs(images.get(8))) {
                passwords.put("8", index);
            }else if (bitmap.sameAs(images.get(9))) {
                passwords.put("9", index);
            }
        }
        String returnValue = "";
        for (int i = 0; i<password.length(); i++){
            // A character whose digit was not found in any cell gets null from the map, and
            // unboxing it throws NullPointerException.
            returnValue = returnValue + CHAR_MAP[passwords.get(""+password.charAt(i))];
        }
        return returnValue;
    }

    /**
     * Cuts cells row by row: X takes the values 5, 31, 57, 83 and 109 for each row, and Y goes
     * from 5 to 105 in steps of 25. After 5 rows the loop stops with 25 cells, indexed 0 to 24
     * left to right and top to bottom.
     */
    private List<Bitmap> divide(Bitmap grille) {
        List<Bitmap> cells = new ArrayList<>();
        do{
            cells.add(crop(grille, X,Y));
            X = X + addToX;
            rows = rows - 1;
            // At the end of a row, X and rows are reset for the next line. The loop stops once the
            // fifth line is done.
            if (rows <= 0) {
                Y = Y + addToY;
                lines = lines - 1;
                rows = initialRows;
                X = initialX;
                if (lines <= 0) {
                    break;
                }
            }
        }while (true) ;
        return cells;
    }

    private Bitmap crop(Bitmap grille, int x, int y) {
        // Bitmap.createBitmap throws IllegalArgumentException if the cell extends past the image's
        // edge.
        return Bitmap.createBitmap(grille, x, y, w, h);
    }

    @Override
    protected List<Document> dumpDocuments(Document auth) throws IOException {
        List<Document> listeDocs = new ArrayList<>();
        // The order of this list is what extractionResponse relies on: summary at 0, history at 1
        // and the login response at 2.
        listeDocs.add(jsoupGet(URL_DASHBOARD2));
        listeDocs.add(jsoupGet(URL_HISTORY));
        listeDocs.add(auth);
        return listeDocs;
    }

    private void chargerImagesFiles(List<Bitmap> images) throws IOException {
        for (int i=0; i<10; i++){
            // Loads the resources _0.bmp to _9.bmp, so each image's index in the list is its
            // digit.
            InputStream stream = getClass().getResourceAsStream("/bmci/_" + i + ".bmp");
            images.add(BitmapFactory.decodeStream(stream));
            stream.close();
        }
    }

    @Override
    public String getUsername() {
        // Falls back to the class constant when the inherited username field is blank. getPassword
        // does the same for the password.
        return  StringUtil.isBlank(username) ? USERNAME: super.getUsername();
    }

    @Override
    public String getPassword() {
        return  StringUtil.isBlank(password) ? PASSWORD: super.getPassword();
    }
}
