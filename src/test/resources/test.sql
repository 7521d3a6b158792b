insert into sklad values (1, 'Склад А', 1), (2, 'Склад Б', 1), (3, 'я закрыт', 1);
insert into klient values (1, 'Клиент 1'), (2, 'Клиент 2');
insert into manager values (1, 'Петров'), (2, 'Андреев');
insert into grouptov values (1, 'Соки', 'литр'), (2, 'Крупы', 'кг');
insert into tovar values (1, 'Сок', 'шт', '111', 10.00, 1, 'T', 'A1'), (2, 'Рис', 'кг', '222', 20.00, 2, 'T', 'A2');
insert into dopTovPris values (1, 31), (2, 31);
insert into tov_man values (1, 1), (2, 1);
insert into kart values (1, 1, 15), (2, 2, 4);
insert into rabfold values
    (11, '1', '2024-03-02', 100, 1, 'T', 1, 1, null),
    (12, '2', '2024-03-03', 50, 1, 'T', 5, 1, 2),
    (13, '3', '2024-03-04', 20, 2, 'T', 8, 1, null),
    (14, '4', '2024-03-05', 25, null, 'T', 9, 1, null),
    (15, '5', '2024-04-05', 30, 2, 'T', 1, 1, null);
insert into rabsod values (11, 1, 10, 0, 10), (12, 1, 5, 0, 10), (13, 2, 0, 1, 20), (14, 1, 10, 7.5, 10);
insert into ZAKAZSAG values (21, '2024-03-01', '2024-03-06', 1, 1, '', 'm1', 1, 30, 0, 'F'), (22, '2024-03-01', '2024-03-07', 1, 2, '', 'm2', 2, 0, 0, 'F');
insert into ZAKAZSOD values (21, 1, 3, 10, 10);
