/*
 * Copies a library Result into an app-side result tagged with a card id, and wraps its account in
 * an ACompte that carries the same id.
 */
package fr.seldator.ebanking.beans;

import ebanking.beans.Result;

public class AResult extends Result {
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public AResult(Result result, Integer id) {
        // When the result has no account, the account stays unset instead of being wrapped.
        if (result.getCompte() != null) {
            setCompte(new ACompte(result.getCompte(), id));
        }
        setException(result.getException());
        setMessage(result.getMessage());
        setId(id);
        setBanque(result.getBanque());
    }
}
