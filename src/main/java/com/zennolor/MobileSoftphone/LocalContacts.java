/*
 * Describes each column of the local contacts table. Every entry carries a display label, a string
 * resource, the SQL column name, input and title view ids, a maximum length and a not-null flag.
 * LocalContactCategory, for example, builds its selections from ID.physicalColumnName() and reads
 * DESCRIPTION by its physical name.
 */
package com.zennolor.MobileSoftphone;

public enum LocalContacts {
    /**
     * ID and every entry from DIGITS_EXTERNAL on have 0 for the string, input and title ids, so no
     * form field or title view is tied to them.
     */
    ID                          ("ID", 0, "id", 0, 0, 3, true),
    NAME                        ("名前", R.string.contacts_contact_name , "name", R.id.contacts_name, R.id.title_name, 32, true),
    DESCRIPTION                 ("備考", R.string.contacts_contact_notes, "description", R.id.contacts_description, R.id.title_description, 64, true),
    TELEPHONE                   ("電話番号", R.string.contacts_contact_phone_number_1, "telephone_number", R.id.contacts_telephone_number, R.id.title_telephone_number, 32, false),
    /**
     * group is an SQL keyword and e-mail contains a hyphen, so these physical names carry
     * backquotes to work as identifiers in queries.
     */
    GROUP                       ("場所", R.string.contacts_contact_label, "`group`", R.id.contacts_local_group, R.id.title_group, 32, true),
    TELEPHONE2                  ("電話番号2", R.string.contacts_contact_phone_number_2, "telephone_number_2", R.id.contacts_telephone_number_2, R.id.title_telephone_number_2, 32, false),
    TYPE2                       ("場所", R.string.contacts_contact_label, "type_of_use_2", R.id.contacts_type_of_use_2, R.id.title_type_of_use_2, 32, false),
    TELEPHONE3                  ("電話番号3", R.string.contacts_contact_phone_number_3, "telephone_number_3", R.id.contacts_telephone_number_3, R.id.title_telephone_number_3, 32, false),
    TYPE3                       ("場所", R.string.contacts_contact_label, "type_of_use_3", R.id.contacts_type_of_use_3, R.id.title_type_of_use_3, 32, false),
    EMAIL                       ("メールアドレス", R.string.contacts_contact_e_mail, "`e-mail`", R.id.contacts_e_mail, R.id.title_e_mail, 256, false),
    DIGITS_EXTERNAL             ("外線桁数", 0, "digits_for_external", 0, 0, 5, false),
    EXTRA_EXTERNAL              ("外線補足特番", 0, "extra_external_number", 0, 0, 32, false),
    PREFIX_NATIONAL             ("国際", 0, "prefix_national_call", 0, 0, 32, false),
    REPLACED_NO                 ("変換", 0, "replaced_number", 0, 0, 32, false),
    /**
     * REG_DATE is the only entry whose length is 0.
     */
    REG_DATE                    ("タイムスタンプ", 0, "reg_date", 0, 0, 0, false);

    /**
     * The display label for the column; only ID uses a Latin string.
     */
    private final String logicalColumnName;
    private final int logicalColumnID;
    /**
     * The name used in SQL, which can differ from the constant; for example, TELEPHONE maps to
     * telephone_number.
     */
    private final String physicalColumnName;
    private final int inputColumnId;
    private final int titleId;
    /**
     * The maximum length declared for the column, ranging up to 256 for EMAIL.
     */
    private final int columnLength;
    /**
     * True only for ID, NAME, DESCRIPTION and GROUP.
     */
    private final boolean notNull;

    private LocalContacts(String logical, int id, String physical, int input, int title, int length, boolean check) {
        logicalColumnName = logical;
        logicalColumnID = id;
        physicalColumnName = physical;
        inputColumnId = input;
        titleId = title;
        columnLength = length;
        notNull = check;
    }

    public String logicalColumnName() {
        return logicalColumnName;
    }

    public int logicalColumnID() {
        return logicalColumnID;
    }

    public String physicalColumnName() {
        return physicalColumnName;
    }

    public int inputColumnId() {
        return inputColumnId;
    }

    public int titleId() {
        return titleId;
    }

    public int columnLength() {
        return columnLength;
    }

    public boolean notNull() {
        return notNull;
    }
}
