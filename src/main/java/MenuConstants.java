// The character menu's tabs (status, weapons, armour, treasures, shop) and the system menu's actions
// by row: 2 save, 5 task hint, 8 help, 3 stage map, 4 music, 6 exit to the title.
public interface MenuConstants {
    int[] TAB_MENUS = {0, 1, 2, 3, 4};
    int[] MAIN_ACTIONS = {2, 5, 8, 3, 4, 6};
}
