/*
 * Loads item definitions from a binary resource into static tables indexed by category (0 to 5)
 * and item index, and serves lookups either by that pair or by a numeric code, where code/1000 is
 * the category and code%1000 the index. create builds an Item instance from those tables, and the
 * instance then keeps its own level, price, type, count, +N strengthening and attribute arrays.
 * load must run before any table lookup or create, and initTables must run before removeLink or
 * containsLink, because recipeTable starts null. Static state also holds shop stock lists, recipe
 * links, event gifts and per-stage pickup records that other code shares.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class Item {

  // Item data tables, indexed by category and item index
  public static String names[][]; ///< Names
  private static String descriptions[][]; ///< Descriptions
  public static byte values[][]; ///< Values
  /**
   * Layout per item, as load builds it: [0] required level, [1] target id or -1, [2] base price,
   * [3] and [4] the two parts of the file's packed int, [5] attribute count, then (attribute id,
   * value) pairs starting at slot 6.
   */
  public static short records[][][]; ///< Records
  /**
   * Layout per item: [0] bonus count, followed by that many short pairs starting at slot 1.
   */
  private static short extraRecords[][][]; ///< Extra Records

  /**
   * Returns the byte that load kept from the file's short, sign-extended to a short.
   */
  public static final short typeOf(int category, int itemIndex) { return (short)values[category][itemIndex]; }

  public static final String descriptionOf(int category, int itemIndex) { return descriptions[category][itemIndex]; }

  public static final short basePriceOf( int category, int itemIndex ) { return records[category][itemIndex][2]; }

  /**
   * The code is split by division and remainder, so code 5001 reads category 5, index 1; only
   * codes below 6000 reach the six loaded categories.
   */
  public static final short priceOfCode(int id) { return records[id/1000][id%1000][2]; }

  /**
   * Shifts slot 3 left by 8 and ORs in slot 4; slot 4 holds up to 12 bits, so both slots can set
   * bits 8 to 11 of the result.
   */
  public static final int getPackedInfo( int category, int itemIndex ) { return records[category][itemIndex][3]<<8 | records[category][itemIndex][4]; }

  public static final int getPackedInfoById(int id) { return records[id/1000][id%1000][3]<<8 | records[id/1000][id%1000][4]; }

  public static final String nameOf(int category, int itemIndex) { return names[category][itemIndex]; }

  public static final String nameOfCode(int id) { return names[id/1000][id%1000]; }

  public static final short getAttrCount( int category, int itemIndex ) { return records[category][itemIndex][5]; }

  public static final short getAttrCountById(int id) { return records[id/1000][id%1000][5]; }

  /**
   * Attribute k sits at slot 6+2k and its value at 6+2k+1, so attribute 1 reads slots 8 and 9.
   */
  public static final short getAttrId(int category, int itemIndex, int attrIndex) { return records[category][itemIndex][6+(attrIndex<<1)]; }

  public static final short getAttrIdById(int id, int idx) { return records[id/1000][id%1000][6+(idx<<1)]; }

  public static final short getAttrValue(int category, int itemIndex, int attrIndex) { return records[category][itemIndex][6+((attrIndex<<1)+1)]; }

  public static final int getAttrValueById(int id, int idx) { return records[id/1000][id%1000][6+((idx<<1)+1)]; }

  /**
   * True only for modes 1 to 4.
   */
  public static boolean isSingleBuy(int mode) {
    if(mode == 1 || mode == 2 || mode == 3 || mode == 4) return true;

    return false;
  }

  private short level;
  private short price;
  private short targetId;
  private short itemCategory;
  private short itemId;
  private String name;
  private short[] attrIds;
  private short[] attrValues;
  private short type;
  private short attack;
  private short comboCount;
  private int tempValue;
  public byte status;
  /**
   * Compared against elapsed in tick, in the same unit as the values passed to tick.
   */
  public long timeout;
  public long elapsed;
  public boolean isReady;
  /**
   * The last now passed to tick while ready; elapsed is measured from it once isReady goes false.
   */
  private long time;
  /**
   * Rows of (type, mapped type), searched in order by lookupType.
   */
  private static byte[][] typeMap;
  private static String[] tips;
  /**
   * Seven lists of item codes; each list after the first starts with the previous one, and the
   * last four are identical.
   */
  public static short[][] shopStock;

  static {
      // The field's own initializer assigns 4 again after this block.
      maxCount = 4;

      shopStock = new short[][]{{1, 5000, 5001, 3}, {1, 5000, 5001, 3, 2001, 3001, 4006, 4007}, {1, 5000, 5001, 3, 2001, 3001, 4006, 4007, 1002}, {1, 5000, 5001, 3, 2001, 3001, 4006, 4007, 1002, 4003, 1007}, {1, 5000, 5001, 3, 2001, 3001, 4006, 4007, 1002, 4003, 1007}, {1, 5000, 5001, 3, 2001, 3001, 4006, 4007, 1002, 4003, 1007}, {1, 5000, 5001, 3, 2001, 3001, 4006, 4007, 1002, 4003, 1007}};
  }

    /**
     * A new item has no target (-1), status -1, a timeout of 300 and starts ready.
     */
    public Item() {
        targetId = -1;
        status = -1;
        timeout = 300;
        isReady = true;
    }

    /**
     * While ready, tick only records now as the start time; once another caller clears isReady,
     * later ticks measure elapsed from that time.
     */
    public final void tick( long now ) {
        if ( isReady ) {
            time = now;
            return;
        } else {
            elapsed = now - time;
            // The comparison is strict, so with the default timeout an elapsed of 300 still waits
            // and 301 makes the item ready.
            if ( elapsed > timeout ) {
                isReady = true;
                return;
            }
        }
    }

    /**
     * Linear search on the first column; for example, type 4 maps to 3, types 2 and 3 both map to
     * 4, and an unlisted type gives -1.
     */
    public static byte lookupType(int type) {
        int v = 0;
        while (v < Item.typeMap.length) {
            if (type == Item.typeMap[v][0]) {
                return Item.typeMap[v][1];
            }
            ++v;
        }
        return -1;
    }

    public final void setTempValue(int value) {
        tempValue = value;
    }

    public final int getTempValue() {
        return tempValue;
    }

    public final void setAttack(int value) {
        attack = ((short) value);
    }

    /**
     * The short cast wraps the sum, so 32767 + 1 becomes -32768.
     */
    public final void addAttack(int value) {
        attack = ((short) (attack + value));
    }

    public final int getLevel() {
        return level;
    }

    public final int getPrice() {
        return price;
    }

    public final int getTargetId() {
        return targetId;
    }

    public final void setTargetId(int value) {
        targetId = ((short) value);
    }

    /**
     * Caps the strengthening at 9; further calls leave it at 9.
     */
    public final void upgrade() {
        ++comboCount;
        if (comboCount > 9) {
            comboCount = 9;
        }
    }

    /**
     * Stores the value as given, with none of the capping that upgrade or setExtra apply.
     */
    public final void setPlusLevel(int value) {
        comboCount = ((short) value);
    }

    public final int getPlusLevel() {
        return comboCount;
    }

    public final int getAttack() {
        return attack;
    }

    public final int getCategory() {
        return itemCategory;
    }

    public final int getNumber() {
        return itemId;
    }

    public final String getName() {
        return name;
    }

    public final int getAttrCount() {
        return attrIds.length;
    }

    public final int getAttrId(int index) {
        return attrIds[index];
    }

    public final int getAttrValue(int index) {
        return attrValues[index];
    }

    public final int getType() {
        return type;
    }

    public final void reset() {
        name = null;
        attrIds = null;
        attrValues = null;
        status = -1;
    }

    /**
     * Copies level, base price, type and the attribute pairs out of the loaded tables into a fresh
     * Item; the count, strengthening and attack stay at zero until the caller sets them.
     */
    public static Item create(int category, int itemIndex) {
        int i = 0;
        Item item = new Item();
        short level = records[category][itemIndex][0];
        short price = Item.basePriceOf(category, itemIndex);
        short typeId = Item.typeOf(category, itemIndex);

        int attrCount = Item.getAttrCount(category, itemIndex);
        // Fresh arrays, so changes to the item's attributes never reach the shared records table.
        short[] attrIds = new short[attrCount];
        short[] attrValues = new short[attrCount];
        while (i < attrCount) {
            attrIds[i] = Item.getAttrId(category, itemIndex, i);
            attrValues[i] = Item.getAttrValue(category, itemIndex, i);
            ++i;
        }

        String itemName = Item.names[category][itemIndex];
        String itemDesc = Item.descriptions[category][itemIndex];
        int tint  = Item.getPackedInfo(category, itemIndex);

        item.level = level;
        item.price = price;
        item.itemCategory = (short) category;
        item.itemId = (short) itemIndex;
        item.name = itemName;
        item.attrIds = attrIds;
        item.attrValues = attrValues;
        item.type = typeId;
        return item;
    }

  /**
   * Reads all six categories in one pass, filling the parallel tables entry by entry in file
   * order.
   */
  public static void load(String filename) {
    // Loads only once; any later call returns at once, even with a different file name.
    if (names != null)
      return;

    names = new String[6][];
    descriptions = new String[6][];
    values = new byte[6][];
    records = new short[6][][];
    extraRecords = new short[6][][];

    try {
      DataInputStream dis = new DataInputStream(
        GameCanvas.openResource(filename)
      );

      for(int i = 0;i<6;i++) {
        // Each category starts with a short item count, followed by that many item entries.
        names[i] = new String[dis.readShort()];
        descriptions[i] = new String[names[i].length];
        values[i] = new byte[names[i].length];
        records[i] = new short[names[i].length][];
        extraRecords[i] = new short[names[i].length][];

        for(int j = 0;j < names[i].length;j++) {
          // Entry order: name, optional description behind a boolean, level, price, value short,
          // packed int, optional target behind a boolean, bonus pairs, attribute pairs.
          names[i][j] = dis.readUTF();

          boolean hasDesc = dis.readBoolean();
          if(hasDesc) {
            descriptions[i][j] = dis.readUTF();
          }

          short requiredLevel = dis.readShort();
          short scale = dis.readShort();
          // Only the low byte of this short is kept.
          values[i][j] = (byte)dis.readShort();

          int tint = dis.readInt();

          boolean hasTarget = dis.readBoolean();
          short targetId = -1;
          if(hasTarget) {
            targetId = dis.readShort();
          }

          // Each bonus pair is two shorts in the file.
          short bonus = (short)dis.readByte();
          extraRecords[i][j] = new short[1 + (bonus<<1)];
          extraRecords[i][j][0] = bonus;

          for(int k = 0;k<bonus;k++) {
            extraRecords[i][j][1 + (k<<1)] = dis.readShort();
            extraRecords[i][j][1 + (k<<1)+1] = dis.readShort();
          }

          // Attribute ids are bytes in the file and their values shorts, stored in pairs from slot
          // 6.
          short attrCount = (short)dis.readByte();

          records[i][j] = new short[6 + (attrCount<<1)];

          records[i][j][0] = requiredLevel;
          records[i][j][1] = targetId;
          records[i][j][2] = scale;
          // Keeps bits 12 to 31 of the int, shifted right by 8, and the cast then truncates the
          // result to 16 bits.
          records[i][j][3] = (short)((tint & 0xFFFFF000) >> 8);
          records[i][j][4] = (short)(tint & 0xFFF);
          records[i][j][5] = attrCount;

          for(int k = 0;k<attrCount;k++) {
            records[i][j][6 + (k<<1)] = (short)dis.readByte();
            records[i][j][6 + (k<<1)+1] = dis.readShort();
          }
        }
      }

      dis.close();
    } catch(IOException e) {
      e.printStackTrace();
    }
    return;
  }

  /**
   * Elements 1 to 5 scale by bonus: for example, element 2, bonus 1, itemId 2 and attack 10 give
   * 10*5*3 = 150; bonus 2 or 3 uses a factor of 3, any other bonus gives 0, and any other element
   * returns attack unchanged.
   */
  public static int plusBonus(int element, int bonus, int itemId, int attack) {
    int result;
    switch(element) {
      case 5: 
      case 4: 
      case 3: 
      case 2: 
      case 1: {
        if(bonus == 1) {
          result = attack * 5 * (itemId + 1);
        }
        else if((bonus == 3) || (bonus == 2)) {
          result = attack * 3 * (itemId + 1);
        }
        else {
          result = 0;
        }

        return result;
      }

      default: {
        return attack;
      }
    }
  }

  /**
   * Maps ids 1 to 10 to their own fixed code strings, and any other id to a shared default.
   */
  public static String plusColor(int id) {
    String code;
    if(id == 1) {
      code = "`c325de0";
    }
    else if(id == 2) {
      code = "`c1850ad";
    }
    else if(id == 3) {
      code = "`c063172";
    }
    else if(id == 4) {
      code = "`cdf08ff";
    }
    else if(id == 5) {
      code = "`cb200cc";
    }
    else if(id == 6) {
      code = "`c8b009f";
    }
    else if(id == 7) {
      code = "`cea4209";
    }
    else if(id == 8) {
      code = "`ce12f00";
    }
    else if(id == 9) {
      code = "`cc5120e";
    }
    else if(id == 10) {
      code = "`ca6001e";
    }
    else {
      code = "`c000000";
    }
    return code;
  }

  /**
   * Only ids 0 to 3 index the four tips.
   */
  public static String skillText(int id) {
    return tips[id];
  }

  /**
   * Category 0 maps id 4 to 0 and id 3 to 2, category 5 gives 1, category 4 gives 3, and
   * everything else gives -1.
   */
  public static byte mapCategory(int category, int id) {
    if (category == 0) {
      if (id == 4) {
        return 0;
      }
      if (id == 3) {
        return 2;
      }
      return -1;
    } else if (category == 5) {
        return 1;
    } else if (category == 4) {
        return 3;
    }
    return -1;
  }

  static {
      // Runs after the first static block, leaving every data table null until load and
      // recipeTable and codeList null until initTables.
      Item.names = null;
      Item.descriptions = null;
      Item.values = null;
      Item.records = null;
      Item.extraRecords = null;

      Item.recipeTable = null;
      Item.codeList = null;

      Item.typeMap = new byte[][]{{0, 1}, {1, 2}, {2, 4}, {3, 4}, {4, 3}, {5, 5}, {6, 6}, {7, 3}};
      Item.tips = new String[]{"\u6240\u6709\u7269\u54c1\u4eab\u53d7\u4e09\u6298\u4ef7\u683c\u3002", "\u5f3a\u5316\u88c5\u5907\u65f6\u6240\u9700\u7684\u6750\u6599\u3002", "\u63099\u952e\u53ef\u91ca\u653e\u5f3a\u5927\u6280\u80fd\u3002", "\u5f3a\u5927\u7684\u5b9d\u7269\u53ef\u4ee5\u83b7\u5f97\u9644\u52a0\u5c5e\u6027\u3002"};
  }

  /**
   * Builds new arrays each time it is called, so calling it again restores any -1 marks that
   * removeLink left.
   */
  static void initTables() {
    codeList = new short[]{
      1004, 1005, 1006, 5000, 5001, 5002, 5000,
      5001, 5002, 5000, 5001, 5002, 5000, 5001, 5002, 3002};

    // Each row holds a key followed by its component codes; keys 46 and 146 are separate rows.
    recipeTable = new short[][]{
      {1,2},
      {2,3,1},
      {3,1},
      {4,3},
      {5,1},
      {6,5002},
      {10,1},
      {11,1,5000},
      {12,1,4000},
      {19,1,4001},
      {22,1},
      {24,1},
      {25,3},
      {28,1,2},
      {30,2},
      {32,1},
      {34,5001},
      {37,2003},
      {40,1},
      {42,3003},
      {46,1,2,5000},
      {51,1},
      {52,1,2},
      {55,2,5001},
      {56,1,2},
      {146,1}
    };
  }

  public static short[] codeList;
  public static short[][] recipeTable;

  /**
   * Overwrites every matching component with -1 in every row that has the key, so row lengths
   * never change; for example, removeLink(2, 46, 1) clears the 1 in row 146 and leaves row 46
   * untouched.
   */
  public static void removeLink(int whatKind, int itemId, int componentId) {
    // Kind 2 with item 46 is redirected to key 146.
    if(whatKind == 2 && itemId == 46) {
      itemId += 100;
    }

    int i = 0;
    while(i < recipeTable.length) {
      int key = recipeTable[i][0];
      if(key == itemId) {
        int j=1;
        while(j < recipeTable[i].length) {
          int component=recipeTable[i][j];
          if(component == componentId) {
            recipeTable[i][j] = -1;
          }
          ++j;
        }
      }
      ++i;
    }
    return;
  }

  /**
   * Uses the same key redirection as removeLink; the break leaves only the inner loop, so the scan
   * still visits every row, and a component marked -1 no longer matches.
   */
  public static boolean containsLink(int whatKind, int itemId, int componentId) {
    boolean exists = false;
    if(whatKind == 2 && itemId == 46) {
      itemId += 100;
    }

    int i = 0;
    while(i < recipeTable.length) {
      int key = recipeTable[i][0];
      if(key == itemId) {
        int j=1;
        while(j < recipeTable[i].length) {
          int component=recipeTable[i][j];
          if(component == componentId) {
            exists = true;
            break;
          }
          ++j;
        }
      }
      ++i;
    }

    return exists;
  }

  public static short maxCount = 4;

  // code of the 三折卡 (discount card) the shop offers first
  public static short discountCard = 0;
  // gifts and trades of the map's event triggers (params[2] indexes them), -1 once given; saved with the game
  static final short[] EVENT_GIFTS = {4, 1, 5000, 5001, 5002, 2001, 3001, 4001};
  public static short[] eventItems = new short[EVENT_GIFTS.length];
  /**
   * quantities and dropCodes name the same array object as eventItems, so a write through any of
   * the three names is seen by all of them.
   */
  public static short[] quantities = eventItems;
  public static short[] dropCodes = eventItems;
  // per stage, the codes of the items picked up there
  public static short[][] itemFlags = new short[61][4];
  /**
   * slotData names the same array object as itemFlags.
   */
  public static short[][] slotData = itemFlags;

  private int count;
  public int iconCol;
  public int iconRow;
  public boolean showCount;

  public final int getCount() {
    return count;
  }

  public final int count() {
    return count;
  }

  /**
   * The count badge is shown only for items of type 0 or 5, and it is re-evaluated on every set or
   * add.
   */
  public final void setCount(int value) {
    count = value;
    showCount = type == 0 || type == 5;
  }

  public final void addCount(int value) {
    setCount(count + value);
  }

  public final void setLevel(short value) {
    level = value;
  }

  // the strengthening (+N) an item was saved with; a new game's items have none
  public final void setExtra(short value) {
    comboCount = value < 0 ? 0 : value;
  }

  public final int getState() {
    return comboCount;
  }

  /**
   * getGrade and getIcon both return the item index.
   */
  public final int getGrade() {
    return itemId;
  }

  public final int getIcon() {
    return itemId;
  }

  /**
   * The icon is the item index; the category plays no part.
   */
  public static short iconOf(int category, int itemIndex) {
    return (short) itemIndex;
  }

  public static int levelOf(int category, int itemIndex) {
    return records[category][itemIndex][0];
  }

  /**
   * Reads slot 1, which load fills with the target id or -1.
   */
  public static int skillOf(int category, int itemIndex) {
    return records[category][itemIndex][1];
  }

  // a strengthening stone's chance in percent is its first attribute
  public static int successRateOf(int code) {
    // The first attribute's value sits at slot 7 of the record.
    return getAttrValue(code / 1000, code % 1000, 0);
  }

  /**
   * A negative code never matches, even when a slot holds -1.
   */
  public static boolean isCollected(int stage, short code) {
    for (int i = 0; i < itemFlags[stage].length; i++) {
      if (code > -1 && itemFlags[stage][i] == code) {
        return true;
      }
    }
    return false;
  }

  /**
   * Takes the first slot that holds -1 or already holds this code, so repeated calls do not
   * duplicate it; if all four slots hold other codes, nothing is stored.
   */
  public static void markCollected(int kind, int stage, short code) {
    for (int i = 0; i < itemFlags[stage].length; i++) {
      if (itemFlags[stage][i] == -1 || itemFlags[stage][i] == code) {
        itemFlags[stage][i] = code;
        return;
      }
    }
  }
}
