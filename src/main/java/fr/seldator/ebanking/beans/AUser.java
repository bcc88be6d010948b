/*
 * Holds a username, a password and a list of ACompte, with no accessors.
 */
package fr.seldator.ebanking.beans;

import java.util.List;

public class AUser {
    private String username;
    private String password;
    private List<ACompte> listeComptes;
}
