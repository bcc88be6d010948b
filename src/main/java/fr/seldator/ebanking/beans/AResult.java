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

    public AResult(Result reult, Integer id) {
        if (reult.getCompte() != null) {
            setCompte(new ACompte(reult.getCompte(), id));
        }
        setException(reult.getException());
        setMessage(reult.getMessage());
        setId(id);
        setBanque(reult.getBanque());
    }
}
