/*
 * Mutable record of one feature, filled field by field through setters with no checks, so any
 * field stays null until it is set.
 */
package snb.authentication.keycloak.ext.model;

public class AmFeature {
    private String id;
    private String menuId;
    private String name;
    private String description;
    /**
     * Boxed, so getCommon gives null for a record whose flag was never set, and unboxing that
     * result throws.
     */
    private Boolean common;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getCommon() {
        return common;
    }

    public void setCommon(Boolean common) {
        this.common = common;
    }
}
