/**
 * One level pack offered by the pack server, as parsePackList reads it from a line of the list.
 * dateCode packs the date as (year << 16) | (month << 8) | day.
 */
class LevelEntry {

    int packId;
    String name;
    String description;
    String sizeCode;
    int byteSize;
    /**
     * Each part reads back by shifting and masking, e.g. month = dateCode >> 8 & 0xFF.
     */
    int dateCode;
    String extra;
}
