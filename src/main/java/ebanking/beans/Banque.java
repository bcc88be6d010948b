/*
 * Lists the banks the program knows, each constant carrying the display name that getName returns.
 */
package ebanking.beans;

public enum Banque {
    NONE("none"),
    BMCI("BMCI"),
    TGR("TGR"),
    BMCE("BMCE"),
    CA("CrÃ©dit Agricole"),
    AWB("Attijari Wafabank"),
    CDM("CrÃ©dit du Maroc"),
    CIH("CIH"),
    SG("SociÃ©tÃ© GÃ©nÃ©rale"),
    BP("Banque Populaire");
    
    private String name;
    
    Banque(String name){
        this.name = name;
    }
    public String getName(){
        return this.name;
    }
}
