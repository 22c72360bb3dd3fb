-- The managers a sync runs against, and the devices whose dids it keeps in line.
CREATE TABLE IF NOT EXISTS tl1_server (
    tl1_server_ip varchar(64) NOT NULL,
    areacode varchar(16) NOT NULL,
    tl1_user varchar(64) NOT NULL,
    tl1_password varchar(64) NOT NULL,
    device_maker varchar(32) NOT NULL,
    PRIMARY KEY (tl1_server_ip, areacode)
);

CREATE TABLE IF NOT EXISTS device_did (
    tl1_server_ip varchar(64) NOT NULL,
    areacode varchar(16) NOT NULL,
    device_ip varchar(64) NOT NULL,
    did varchar(128) NOT NULL DEFAULT '',
    remark varchar(256) NOT NULL DEFAULT '',
    PRIMARY KEY (tl1_server_ip, areacode, device_ip)
);
