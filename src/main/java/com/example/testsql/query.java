/*
 * Holds SQL text only: each method returns a fixed string and the class keeps no state. Callers
 * create a query, take a string, append clauses where needed and bind the ? placeholders by
 * position through a PreparedStatement. getSql_getOrder, getSql_getOrderD and getSql_getRev end in
 * the middle of a statement, so the caller must append the filter and sort, as orderD and reviziya
 * do. Several texts are T-SQL batches that declare variables and set them from the parameters
 * before selecting, so the bind order follows the set lines.
 */
package com.example.testsql;

class query {

    public String getSql_getsklad(){
        // Takes no parameters. It returns every row whose sname does not match the LIKE pattern.
        return "select kod, sname, kodfil from sklad where sname not like 'я %' ";
    }

    public String getSql_getdok(){
        // Binds three parameters in this order: store, start date, end date. The first branch
        // matches the store in the sklad column. The second branch takes type 5 documents whose
        // tosklad is the store and replaces typd with the literal '55', so the two cases can be
        // told apart. The union drops duplicate rows, and the final order by sorts the combined
        // result.
        return "declare @s varchar(10)\n" +
                "declare @d1 datetime\n" +
                "declare @d2 datetime\n" +
                "\n" +
                "set @s = ?\n" +
                "set @d1 = ?\n" +
                "set @d2 = ?\n" +
                "\n" +
                "select rf.kod, num, cast(datadok as date) datadok2, \n" +
                "cast(round(so, 2) as numeric(15,2)) so2, k.kname, typd from rabfold rf \n" +
                "left outer join klient k on k.kod = rf.klkod where prov = 'T' and typd in (1,8,5)\n" +
                "and sklad = @s and datadok between @d1 and @d2\n" +
                "union\n"+
                "select rf.kod, num, cast(datadok as date) datadok2, \n" +
                "cast(round(so, 2) as numeric(15,2)) so2, k.kname, '55' from rabfold rf \n" +
                "left outer join klient k on k.kod = rf.klkod where prov = 'T' and typd in (5)\n" +
                "and tosklad = @s and datadok between @d1 and @d2\n" +
                "order by datadok2 desc, kname, num ";
    }

    public String getSql_getrabsod(){
        // Takes one parameter, the document key. ss is cu times kolpr and sv is cu times kolrs,
        // each rounded to two places. Example: cu 2.5 and kolpr 3 give ss 7.50. typd comes from
        // the document header, so it is the same on every row.
        return "select t.kod, t.tname, kolpr, rs.cu, cast(round(rs.cu*kolpr,2) as numeric(15,2)) ss, cast(round(rs.cu*kolrs,2) as numeric(15,2)) sv, kolrs, rf.typd from rabsod rs " +
                "inner join tovar t on rs.kodtov = t.kod "+
                "inner join rabfold rf on rf.kod = rs.kod " +
                "where rs.kod = ? " +
                "order by tname";
    }

    public String getSql_getOrder(){
        // Has no where clause, so callers add their own filter. The outer joins keep orders that
        // have no manager or client, and those rows get null names.
        return "select z.kod, z.num, cast(datazak as date) datazak2, k.kname, cast(sumz as numeric(15,2)) sumz2, m.mname from ZAKAZSAG z " +
                "left outer join manager m on z.kodman = m.kod "+
                "left outer join klient k on k.kod = z.kodpost ";
    }

    public String getSql_getOrderD(){
        // The trailing space lets a caller append a where clause directly. z is the item table and
        // z1 the order header, so z.kod means the item's order key.
        return "select t.kod, t.tname, z.kol, z.cu, cast(round(z.cu*z.kol,2) as numeric(15,2)) ss from zakazsod z "+
                "inner join tovar t on z.kodtov = t.kod " +
                "inner join zakazsag z1 on z1.kod = z.kod ";
    }

    public String getSql_getdelOrder(){
        // Ends right after the equals sign with no placeholder, so the caller has to append the
        // key value itself.
        return "delete from zakazsag " +
                "where kod = ";
    }

    public String getSql_delOrderD(){
        // Binds two parameters: the order key, then the product key.
        return "delete from zakazsod " +
                "where kod = ? and kodtov = ?";
    }

    public String getSql_editOrderD(){
        // Binds three parameters: the new kol, the order key, the product key.
        return "update zakazsod " +
                "set kol = ? " +
                "where kod = ? and kodtov = ?";
    }

    public String getSql_getKlient(){
        return "select * from klient order by kname ";
    }

    public String getSql_getTovar(){
        // Binds the group and then the store. The first select adds every matching active product
        // with ost 0. The second adds the summed kart quantity at that store. The final select
        // groups by product and sums ost, so products with no stock at the store still appear.
        // Example: kart rows 5 and 3 give a row with ost 8 and a row with ost 0, which sum to 8.
        return "declare @gr int\n" +
                "declare @sk int\n" +
                "\n" +
                "set @gr = ?\n" +
                "set @sk = ?\n" +
                "\n" +
                "declare @t table(\n" +
                "tname varchar(50),\n" +
                "fasov varchar(10),\n" +
                "id_scan varchar(20),\n" +
                "tkod int,\n" +
                "cena numeric(15,2),\n" +
                "gkod int,\n" +
                "grnm varchar(150),\n" +
                "article varchar(150),\n" +
                "ost numeric(15,2)\n" +
                ")\n" +
                "insert into @t(tname, fasov, id_scan, tkod, cena, gkod, grnm, article, ost)\n" +
                "select t.tname, t.fasov, t.id_scan, t.kod, cast(co1 as numeric(15,2)) cena, g.kod gkod, concat(g.gname,' - ', g.gname2) as grnm, article, 0 ost from tovar t\n" +
                "inner join grouptov g on t.grouptovar=g.kod \n" +
                "where act='T' and t.kod in (select kodtov from dopTovPris where kodpris = 31) and t.grouptovar = @gr\n" +
                "union\n"+
                "select t.tname, t.fasov, t.id_scan, t.kod, cast(co1 as numeric(15,2)) cena, g.kod gkod, concat(g.gname,' - ', g.gname2) as grnm, article, sum(k.KOL) ost from tovar t\n" +
                "inner join grouptov g on t.grouptovar=g.kod \n" +
                "left outer join kart k on k.kod=t.kod\n" +
                "where act='T' and t.kod in (select kodtov from dopTovPris where kodpris = 31) and t.grouptovar = @gr and k.SKLAD=@sk\n" +
                "group by t.tname, t.fasov, t.id_scan, t.kod, t.CO1, g.KOD, GNAME, GNAME2, article \n" +
                "\n" +
                "select tname, fasov, id_scan, tkod, cena, gkod, grnm, sum(ost) ost, article from @t\n" +
                "group by tname, fasov, id_scan, tkod, cena, gkod, grnm, article";
    }

    public String getSql_getGrouptov(){
        // Binds one parameter, compared against m.km. It returns only groups that contain active
        // products passing the same price-list subquery as getSql_getTovar.
        return "select g.kod, concat(g.gname,' - ', g.gname2) as grnm from grouptov g \n" +
                "inner join tov_man m on m.kt=g.KOD\n"+
                "where g.kod in (select distinct GROUPTOVAR from tovar t where act = 'T' \n" +
                "and kod in (select kodtov from dopTovPris where kodpris = 31)) and m.km = ? order by gname, gname2";
    }

    public String getSql_createOrder(){
        // Binds eight parameters in column order, kod through sklad. sumz and ves always start at
        // 0.
        return "  insert into ZAKAZSAG(kod, datacr, datazak, kodman, kodpost, prim, num, sklad, sumz, ves)\n" +
                "  values (?, ?, ?, ?, ?, ?, ?, ?, 0, 0)";
    }

    public String getSql_getID(){
        // Takes no parameters and returns a single row with an id column, filled by the stored
        // procedure.
        return "declare @i int\n" +
                "exec sp_GetID @tablename ='rabfold', @newID = @i output\n" +
                "select @i id";
    }

    public String getSql_getNum(){
        // Takes no parameters and returns a single row with a num column, filled by the stored
        // procedure.
        return "declare @y int\n" +
                "exec sp_GetNum @typDok =100, @newNum = @y output\n" +
                "select @y num";
    }

    public String getSql_updateDate(){
        // This and the other zakazsag updates below bind the new value first and the order key
        // second.
        return " update zakazsag set datazak = ? where kod = ?";
    }

    public String getSql_updatePrim(){
        return " update zakazsag set prim = ? where kod = ?";
    }

    public String getSql_updateKlt(){
        return " update zakazsag set kodpost = ? where kod = ?";
    }

    public String getSql_addOrder(){
        // Binds the order key, the product key and kol. cu and cz are always inserted as 0.
        return " insert into ZAKAZSOD (kod, kodtov, kol, cu, cz) values (?,?,?,0,0)";
    }

    public String getSql_updateReady(){
        return " update zakazsag set flk = ? where kod = ?";
    }

    public String getSql_manager(){
        return "select * from manager order by mname ";
    }

    public String getSql_getRev(){
        // Already ends inside a where clause, so appended filters must begin with "and". typd 9 is
        // the case that rabsod computes differently.
        return "select rf.kod, num, cast(datadok as date) datadok2, cast(round(so, 2) as numeric(15,2)) so2 from rabfold rf " +
                " where prov = 'T' and typd = 9  ";
    }
}
