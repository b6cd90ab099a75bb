-- Schema of the local database (DBHelper.onCreate).
-- DBHelper strips every "--" comment and splits the text on every semicolon,
-- so no statement may hold a semicolon or a double dash inside a literal.
--
-- Reference tables are filled by SyncTask: every JSON key becomes the column of the
-- same name, _id is the server id, JSON null is stored as ''.
-- Money and quantities are TEXT, so decimal strings keep their exact digits.

-- ===================== Reference data (server) =====================

CREATE TABLE client_category (
    _id  INTEGER PRIMARY KEY,
    name TEXT
);

CREATE TABLE price_type (
    _id  INTEGER PRIMARY KEY,
    name TEXT
);

CREATE TABLE payment_type (
    _id  INTEGER PRIMARY KEY,
    name TEXT
);

-- parent_id 0 = root level
CREATE TABLE product_category (
    _id       INTEGER PRIMARY KEY,
    name      TEXT,
    parent_id INTEGER DEFAULT 0
);

-- price_id / payment_id: client defaults for new orders (price_type._id / payment_type._id)
CREATE TABLE client (
    _id         INTEGER PRIMARY KEY,
    name        TEXT,
    address     TEXT,
    phone       TEXT,
    contact     TEXT,
    comment     TEXT,
    code        TEXT,
    category_id INTEGER DEFAULT 0,
    price_id    INTEGER DEFAULT 0,
    payment_id  INTEGER DEFAULT 0,
    gps_lat     REAL DEFAULT 0,
    gps_lon     REAL DEFAULT 0
);

CREATE TABLE product (
    _id         INTEGER PRIMARY KEY,
    name        TEXT,
    sku         TEXT,
    code        TEXT,
    category_id INTEGER DEFAULT 0,
    sort        INTEGER DEFAULT 0
);

-- coefficient = base units in one unit, the base unit has coefficient 1
CREATE TABLE product_unit (
    _id         INTEGER PRIMARY KEY,
    product_id  INTEGER,
    name        TEXT,
    coefficient TEXT DEFAULT '1'
);

-- price of one base unit for a price type
CREATE TABLE product_price (
    _id        INTEGER PRIMARY KEY,
    product_id INTEGER,
    price_id   INTEGER,
    price      TEXT DEFAULT '0'
);

-- stock in base units
CREATE TABLE stock (
    _id        INTEGER PRIMARY KEY,
    product_id INTEGER,
    stock_qty  TEXT DEFAULT '0'
);

-- visit_date yyyy-MM-dd, sort = position in the day's route
CREATE TABLE route (
    _id        INTEGER PRIMARY KEY,
    client_id  INTEGER,
    visit_date TEXT,
    sort       INTEGER DEFAULT 0
);

-- debt_sum = document sum, paid_sum = paid so far, doc_sum = still owed.
-- debt_f1 = 1 for cashless (form 1), debt_f2 = 1 for cash (form 2).
CREATE TABLE debt (
    _id        INTEGER PRIMARY KEY,
    client_id  INTEGER,
    doc_number TEXT,
    doc_date   TEXT,
    doc_name   TEXT,
    debt_sum   TEXT DEFAULT '0',
    paid_sum   TEXT DEFAULT '0',
    doc_sum    TEXT DEFAULT '0',
    debt_f1    INTEGER DEFAULT 0,
    debt_f2    INTEGER DEFAULT 0
);

-- ===================== Documents (written by the app) =====================
-- Dates are yyyy-MM-ddTHH:mm:ss.SSS (local time).
-- archive: 0 editing, 1 sent, 2 ready to send, 3 send error, 4 expired.

CREATE TABLE doc_order (
    _id            INTEGER PRIMARY KEY AUTOINCREMENT,
    doc_number     TEXT,
    doc_date       TEXT,
    doc_delivery   TEXT,
    client_id      INTEGER DEFAULT 0,
    visit          INTEGER DEFAULT 0,
    call_phone     INTEGER DEFAULT 0,
    doc_name       TEXT,
    archive        INTEGER DEFAULT 0,
    archive_date   TEXT,
    doc_sum        TEXT DEFAULT '0',
    return_status  INTEGER DEFAULT 0,
    main_warehouse INTEGER DEFAULT 0,
    price_id       INTEGER DEFAULT 0,
    payment_id     INTEGER DEFAULT 0,
    comment        TEXT DEFAULT ''
);

-- qty is in base units, qty_display in the chosen unit (unit_id, unit_name)
CREATE TABLE doc_order_items (
    doc_id         INTEGER,
    product_id     INTEGER,
    qty            TEXT,
    qty_display    TEXT,
    price          TEXT,
    row_sum        TEXT,
    discount       INTEGER DEFAULT 0,
    is_markup      INTEGER DEFAULT 0,
    unit_id        INTEGER DEFAULT 0,
    unit_name      TEXT,
    base_unit_name TEXT,
    coefficient    TEXT
);

CREATE TABLE doc_order_return (
    doc_id         INTEGER,
    product_id     INTEGER,
    qty            TEXT,
    qty_display    TEXT,
    price          TEXT,
    row_sum        TEXT,
    unit_id        INTEGER DEFAULT 0,
    unit_name      TEXT,
    base_unit_name TEXT,
    coefficient    TEXT
);

-- gps_lat / gps_lon are text as written by String.valueOf(double)
CREATE TABLE doc_visit (
    _id          INTEGER PRIMARY KEY AUTOINCREMENT,
    doc_number   TEXT,
    doc_date     TEXT,
    client_id    INTEGER DEFAULT 0,
    archive      INTEGER DEFAULT 0,
    archive_date TEXT,
    doc_name     TEXT,
    comment      TEXT,
    gps_lat      TEXT,
    gps_lon      TEXT,
    gps_sat      INTEGER DEFAULT 0,
    gps_time     TEXT
);

CREATE TABLE doc_visit_prod (
    doc_id         INTEGER,
    product_id     INTEGER,
    qty            TEXT,
    qty_display    TEXT,
    price          TEXT,
    unit_id        INTEGER DEFAULT 0,
    unit_name      TEXT,
    base_unit_name TEXT,
    coefficient    TEXT
);

-- doc_number / doc_date / doc_name are those of the paid debt document
CREATE TABLE doc_visit_payments (
    _id        INTEGER PRIMARY KEY AUTOINCREMENT,
    doc_id     INTEGER,
    doc_number TEXT,
    doc_date   TEXT,
    doc_name   TEXT,
    doc_sum    TEXT
);

-- ===================== Indexes for the lookups of the queries =====================

CREATE INDEX idx_product_unit_product ON product_unit (product_id);
CREATE INDEX idx_product_price_product ON product_price (product_id, price_id);
CREATE INDEX idx_stock_product ON stock (product_id);
CREATE INDEX idx_debt_client ON debt (client_id);
CREATE INDEX idx_doc_order_items_doc ON doc_order_items (doc_id);
CREATE INDEX idx_doc_order_return_doc ON doc_order_return (doc_id);
CREATE INDEX idx_doc_visit_prod_doc ON doc_visit_prod (doc_id);
CREATE INDEX idx_doc_visit_payments_doc ON doc_visit_payments (doc_id);
