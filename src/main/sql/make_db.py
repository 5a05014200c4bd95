#!/usr/bin/env python3
"""Builds the database the app ships, from the local servers' catalogue (stubs/stubserver/catalogue.txt).

Writes src/main/sql/staroeradio.sql (schema, the server's playlists as system playlists, the track
catalogue), runs it into a fresh SQLite file and splits that file into src/main/assets/staroeradio_1.db
... staroeradio_17.db, which the app's DBMigrationManager joins in order.
Run from the project's root: python3 src/main/sql/make_db.py
"""
import os, sqlite3, tempfile

CATALOGUE = "stubs/stubserver/catalogue.txt"
SQL = "src/main/sql/staroeradio.sql"
ASSETS = "src/main/assets"
PARTS = 17

SCHEMA = """\
CREATE TABLE playlist(_id integer primary key autoincrement, identifier integer, name text, isSystem boolean, isFavorite boolean DEFAULT 0, nameLow text);
CREATE TABLE track(_id integer primary key autoincrement, identifier integer, name text, isExistMetainfo boolean, duration integer, nameLow text);
CREATE TABLE playlist_track(_id integer primary key autoincrement, playlist_id integer, track_id integer, track_index integer);
-- The identifier of the next user playlist: they count down from -2 (-1 stands for "all tracks").
CREATE TABLE metainfo(playlist_id integer);
INSERT INTO metainfo VALUES(-2);
-- A playlist inserted with that identifier moves it on, so that each new playlist gets its own.
CREATE TRIGGER playlist_identifier_autoinc AFTER INSERT ON playlist WHEN NEW.identifier = (SELECT playlist_id FROM metainfo)
BEGIN UPDATE metainfo SET playlist_id = playlist_id - 1; END;
"""


def quote(text):
    return "'" + text.replace("'", "''") + "'"


def sql_from_catalogue():
    with open(CATALOGUE, encoding="utf-8") as f:
        rows = [line.rstrip("\n").split("|") for line in f if line.strip() and not line.startswith("#")]
    tracks, playlists, links = [], [], []
    for row in rows:
        if row[0] == "track":
            _, ident, seconds, images, name, text = row
            meta = 1 if text or int(images) > 0 else 0
            tracks.append("(%s,%s,%d,%s,%s)" % (ident, quote(name), meta, seconds, quote(name.lower())))
        elif row[0] == "playlist":
            _, ident, name, members = row
            playlists.append("(%s,%s,1,0,%s)" % (ident, quote(name), quote(name.lower())))
            links += ["(%s,%s,%d)" % (ident, track, index) for index, track in enumerate(members.split(","), 1)]
    return (SCHEMA
            + "INSERT INTO track(identifier,name,isExistMetainfo,duration,nameLow) VALUES\n" + ",\n".join(tracks) + ";\n"
            + "INSERT INTO playlist(identifier,name,isSystem,isFavorite,nameLow) VALUES\n" + ",\n".join(playlists) + ";\n"
            + "INSERT INTO playlist_track(playlist_id,track_id,track_index) VALUES\n" + ",\n".join(links) + ";\n")


def main():
    sql = sql_from_catalogue()
    with open(SQL, "w", encoding="utf-8") as f:
        f.write(sql)
    with tempfile.TemporaryDirectory() as tmp:
        path = os.path.join(tmp, "staroeradio.db")
        db = sqlite3.connect(path)
        db.executescript(sql)
        db.execute("VACUUM")
        db.close()
        with open(path, "rb") as f:
            data = f.read()
    os.makedirs(ASSETS, exist_ok=True)
    size = -(-len(data) // PARTS)
    for i in range(PARTS):
        part = data[i * size:(i + 1) * size]
        assert part, "the database is too small for %d parts" % PARTS
        with open(os.path.join(ASSETS, "staroeradio_%d.db" % (i + 1)), "wb") as f:
            f.write(part)
    print("%s: %d bytes in %d parts of %s" % (SQL, len(data), PARTS, ASSETS))


if __name__ == "__main__":
    main()
