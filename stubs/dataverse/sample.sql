-- Stands in for a Dataverse environment reached over its SQL endpoint: a small H2 sample with
-- primary and unique keys and foreign keys whose rules are CASCADE and SET NULL.
CREATE TABLE IF NOT EXISTS account (
    accountid INTEGER NOT NULL,
    name VARCHAR(100) NOT NULL,
    accountnumber VARCHAR(20),
    CONSTRAINT account_pk PRIMARY KEY (accountid),
    CONSTRAINT account_number_uk UNIQUE (accountnumber)
);
CREATE TABLE IF NOT EXISTS contact (
    contactid INTEGER NOT NULL,
    fullname VARCHAR(100) NOT NULL,
    parentaccountid INTEGER,
    CONSTRAINT contact_pk PRIMARY KEY (contactid),
    CONSTRAINT contact_account_fk FOREIGN KEY (parentaccountid) REFERENCES account (accountid)
        ON DELETE SET NULL ON UPDATE CASCADE
);
CREATE TABLE IF NOT EXISTS opportunity (
    opportunityid INTEGER NOT NULL,
    accountid INTEGER NOT NULL,
    estimatedvalue DECIMAL(12, 2),
    CONSTRAINT opportunity_pk PRIMARY KEY (opportunityid),
    CONSTRAINT opportunity_account_fk FOREIGN KEY (accountid) REFERENCES account (accountid)
        ON DELETE CASCADE
);
