/*
 * Starts BankStandIn once for the whole class. Each test then logs into one bank through
 * EBankingServices.get and checks holder, number, balance and chosen transactions with the get and
 * tr helpers. Further tests check that a wrong password raises AuthentificationException for four
 * banks, that the demo main ends in ParseException, and that a bank without an extractor returns
 * null.
 */
package ebanking.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import ebanking.beans.Banque;
import ebanking.beans.Compte;
import ebanking.beans.Result;
import ebanking.beans.Transaction;
import ebanking.exceptions.AuthentificationException;
import ebanking.exceptions.ParseException;
import ebanking.extracteurs.Extracteur;
import ebanking.utils.MDate;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BankStandIn;

/**
 * Every bank's extraction through EBankingServices.get, as BankUtils.callServicesAndConvert calls
 * it, against the banks' stand-in serving stubs/bank/accounts.txt. Robolectric runs it for BMCI's
 * keypad bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
public class EBankingServicesTest {

    @BeforeClass
    public static void startBanks() throws Exception {
        // @BeforeClass runs this once before any test, and every test needs the bank pages it
        // serves.
        BankStandIn.start();
    }

    private static Compte get(Banque banque, String login, String password, String holder, String number, double solde)
            throws Exception {
        Result result = new EBankingServices().get(banque, login, password);
        // Both the Result and its Compte must carry the requested bank.
        assertEquals(banque, result.getBanque());
        Compte compte = result.getCompte();
        assertEquals(banque, compte.getName());
        assertEquals(holder, compte.getBenefName());
        assertEquals(number, compte.getNumeroCompte());
        // A tolerance of 0.001 allows for amounts parsed from text into double, such as 15230.50.
        assertEquals(solde, compte.getSolde(), 0.001);
        return compte;
    }

    /** Checks one transaction: date (or null), label, amount, type and status. */
    private static void tr(Transaction tr, String date, String desc, double valeur, String type, String statut) {
        // printDate maps a null date to "", so an expected "" checks a row that has no execution
        // date.
        assertEquals(date, MDate.printDate(tr.getDateExecution()));
        assertEquals(desc, tr.getDesc());
        assertEquals(valeur, tr.getValeur(), 0.001);
        assertEquals(type, tr.getTypeTransaction());
        assertEquals(statut, tr.getTransactionStatus());
    }

    @Test
    public void banquePopulaireKeepsTheNewestTransactions() throws Exception {
        List<Transaction> trs = get(Banque.BP, "bp.client", "4821", "KARIM ALAOUI", "21211111111111", 15230.50).getListeTransactions();
        // Exactly LIMITE_TRANSACTION rows come back, so the list was cut at ten; index 9 is the
        // last row kept.
        assertEquals(Extracteur.LIMITE_TRANSACTION, trs.size());
        tr(trs.get(0), "10/12/2026", "PAIEMENT CARTE MARJANE", 312.40, "D", Extracteur.STATUS_COMPTA);
        tr(trs.get(2), "08/12/2026", "VIREMENT RECU LOYER", 2500, "C", Extracteur.STATUS_COMPTA);
        tr(trs.get(9), "01/12/2026", "VIREMENT SALAIRE", 18000, "C", Extracteur.STATUS_COMPTA);
    }

    @Test
    public void bmciReadsTheKeypadAndAddsReservedEntries() throws Exception {
        // Calls the service directly, not through get, so holder is not checked here.
        Result result = new EBankingServices().get(Banque.BMCI, "bmci.client", "739150");
        Compte compte = result.getCompte();
        assertEquals("0001234567", compte.getNumeroCompte());
        assertEquals(8450.25, compte.getSolde(), 0.001);
        List<Transaction> trs = compte.getListeTransactions();
        // Two reserved entries come first, ahead of the booked rows.
        assertEquals(5, trs.size());
        tr(trs.get(0), "", "Encours carte", 350, "D", Extracteur.STATUS_RESERVE);
        tr(trs.get(1), "", "Mouvements \u00c3\u00a0 venir", 120.50, "D", Extracteur.STATUS_RESERVE);
        tr(trs.get(2), "11/12/2026", "PRLV REDAL", 320, "D", Extracteur.STATUS_COMPTA);
        tr(trs.get(3), "05/12/2026", "VIR RECU CNSS", 1200, "C", Extracteur.STATUS_COMPTA);
        // tr does not check the value date, so it is asserted on its own.
        assertEquals("06/12/2026", MDate.printDate(trs.get(3).getDateValeur()));
        // The bank's notice has to reach Result.getMessage unchanged.
        assertEquals("Vous utilisez le m\u00c3\u00aame mot de passe depuis plus de 6 mois. \n"
                + "Merci de vous connecter \u00c3\u00a0 votre compte et modifier votre mot de passe.\n"
                + "Noubliez pas de saisir votre nouveau passe sur l'app maBanque.", result.getMessage());

        // Without history nor pending card amount, the upcoming movements come first.
        trs = new EBankingServices().get(Banque.BMCI, "bmci.nouveau", "246801").getCompte().getListeTransactions();
        // This login has only the upcoming movements entry, so the list holds just it.
        assertEquals(1, trs.size());
        tr(trs.get(0), "", "Mouvements \u00c3\u00a0 venir", 75, "D", Extracteur.STATUS_RESERVE);
    }

    @Test
    public void cihPostsBackForTheAccount() throws Exception {
        // A negative balance, -1250, must parse with its sign.
        List<Transaction> trs = get(Banque.CIH, "cih.client", "cih2026", "NADIA BENANI", "3300112233445566", -1250).getListeTransactions();
        assertEquals(2, trs.size());
        tr(trs.get(0), "09/12/2026", "ECHEANCE CREDIT AUTO", 3100, "D", Extracteur.STATUS_COMPTA);
        tr(trs.get(1), "02/12/2026", "VERSEMENT ESPECES", 1500, "C", Extracteur.STATUS_COMPTA);
    }

    @Test
    public void bmceFollowsTheMovementsLink() throws Exception {
        List<Transaction> trs = get(Banque.BMCE, "bmce.client", "azerty", "YOUSSEF TAZI", "011780000001234567", 22000).getListeTransactions();
        assertEquals(2, trs.size());
        // null status: the BMCE rows are expected with no status at all.
        tr(trs.get(0), "11/12/2026", "PAIEMENT TPE ACIMA", 845.30, "D", null);
        tr(trs.get(1), "03/12/2026", "VIREMENT DE M. TAZI", 5000, "C", null);
    }

    @Test
    public void attijari() throws Exception {
        List<Transaction> trs = get(Banque.AWB, "awb.client", "wafa99", "HICHAM EL AMRANI", "0007800001234567", 3120.80).getListeTransactions();
        assertEquals(2, trs.size());
        tr(trs.get(0), "10/12/2026", "RETRAIT GAB MARRAKECH", 200, "D", Extracteur.STATUS_COMPTA);
        tr(trs.get(1), "08/12/2026", "VIREMENT RECU", 950, "C", Extracteur.STATUS_COMPTA);
    }

    @Test
    public void creditDuMarocKeepsEachStatus() throws Exception {
        List<Transaction> trs = get(Banque.CDM, "cdm.client", "cdm-pass", "OMAR CHRAIBI", "021 780 0001234 5", 6700).getListeTransactions();
        assertEquals(2, trs.size());
        // The status column's text is kept as shown, so statuses other than the two constants also
        // come through.
        tr(trs.get(0), "12/12/2026", "PAIEMENT CARTE ZARA", 1299, "D", "En attente");
        tr(trs.get(1), "06/12/2026", "VIREMENT SALAIRE", 9000, "C", "Comptabilis\u00e9e");
    }

    @Test
    public void societeGenerale() throws Exception {
        List<Transaction> trs = get(Banque.SG, "sg.client", "sg2026", "FATIMA ZAHRA KADIRI", "022 780 0009876 5", 14320.10).getListeTransactions();
        assertEquals(2, trs.size());
        tr(trs.get(0), "09/12/2026", "PRELEVEMENT ASSURANCE", 420, "D", Extracteur.STATUS_COMPTA);
        tr(trs.get(1), "01/12/2026", "VIREMENT RECU", 7300, "C", Extracteur.STATUS_COMPTA);
        // The value date sits in a different column from the execution date, so it is checked
        // separately.
        assertEquals("02/12/2026", MDate.printDate(trs.get(1).getDateValeur()));
    }

    @Test
    public void tresorerieGenerale() throws Exception {
        List<Transaction> trs = get(Banque.TGR, "tgr.client", "tresor1", "AHMED BERRADA", "310 810 1000 0042", 4890).getListeTransactions();
        assertEquals(2, trs.size());
        // Direction comes from the row's sens column: C for the first row, D for the second.
        tr(trs.get(0), "30/11/2026", "TRAITEMENT NOVEMBRE", 11200, "C", Extracteur.STATUS_COMPTA);
        tr(trs.get(1), "20/11/2026", "RETENUE MUTUELLE", 310, "D", Extracteur.STATUS_COMPTA);
    }

    /** One bank for each isAuthentified rule: no form left, the login form back, doRedirect, the message panel. */
    @Test
    public void aWrongPasswordFailsAuthentication() throws Exception {
        // Each pair is an enum name for Banque.valueOf and that bank's login; all four use the
        // same wrong password.
        String[][] logins = {{"BP", "bp.client"}, {"SG", "sg.client"}, {"BMCI", "bmci.client"}, {"CIH", "cih.client"}};
        for (String[] login : logins) {
            try {
                new EBankingServices().get(Banque.valueOf(login[0]), login[1], "111111");
                // fail throws AssertionError, which the catch below does not take, so an accepted
                // login fails the test.
                fail(login[0] + " accepted a wrong password");
            } catch (AuthentificationException expected) {
            }
        }
    }

    /** The demo's blank login is refused, and Attijari, which accepts every login page, finds no account. */
    @Test(expected = ParseException.class)
    public void theDemoRunsAnAttijariExtraction() throws Exception {
        // The test passes only if main throws ParseException.
        MainTest.main(new String[0]);
    }

    @Test
    public void aBankWithoutExtractorGivesNull() throws Exception {
        // For a bank with no extractor, get returns null instead of throwing.
        assertNull(new EBankingServices().get(Banque.CA, "ca.client", "x"));
    }
}
