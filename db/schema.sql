-- The tables and columns of the shop's database that the app reads and writes.
create table sklad (kod int primary key, sname varchar(50), kodfil int);
create table klient (kod int primary key, kname varchar(100));
create table manager (kod int primary key, mname varchar(100));
create table grouptov (kod int primary key, gname varchar(100), gname2 varchar(50));
create table tovar (kod int primary key, tname varchar(50), fasov varchar(10), id_scan varchar(20),
    co1 numeric(15,2), grouptovar int, act char(1), article varchar(150));
create table dopTovPris (kodtov int, kodpris int);
create table tov_man (kt int, km int);
create table kart (kod int, sklad int, kol numeric(15,3));
create table rabfold (kod int primary key, num varchar(20), datadok datetime, so numeric(15,2), klkod int,
    prov char(1), typd int, sklad int, tosklad int);
create table rabsod (kod int, kodtov int, kolpr numeric(15,3), kolrs numeric(15,3), cu numeric(15,2));
create table ZAKAZSAG (kod int primary key, datacr datetime, datazak datetime, kodman int, kodpost int,
    prim varchar(60), num varchar(20), sklad int, sumz numeric(15,2), ves numeric(15,3), flk char(1));
create table ZAKAZSOD (kod int, kodtov int, kol numeric(15,3), cu numeric(15,2), cz numeric(15,2));
