/*
 * Mutable holder for one post_type_list row, filled by PostTypeDao.queryAll through its setters.
 */
package cn.velnebex.aider.ttpao.io.db.model;

/**
 * A post type: one row of post_type_list.
 */
public final class PostType {
    private String name;
    private int typeId;
    /**
     * Holds the raw integer from the table, not a boolean.
     */
    private int needPermit;

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final int getTypeId() {
        return typeId;
    }

    public final void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    /**
     * Non-zero when posting this type needs a permission.
     */
    public final int getNeedPermit() {
        return needPermit;
    }

    public final void setNeedPermit(int needPermit) {
        this.needPermit = needPermit;
    }
}
