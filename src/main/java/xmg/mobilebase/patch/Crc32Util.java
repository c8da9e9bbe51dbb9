/*
 * Computes CRC-32 with the reflected polynomial 0xEDB88320 and a 256-entry table built at class
 * load. computeCrc32 starts from all ones, and updateCrc continues from an earlier value. Chunked
 * updates that start at -1 therefore equal one computeCrc32 over the same bytes.
 */
package xmg.mobilebase.patch;

public class Crc32Util {
    private static int[] crcTable = new int[256];
    static {
        for(int i=0;i<256;i++){
            int n = i;
            for (int j=0;j<8;j++){
                if((n & 1 ) ==1){
                    n = (n >>> 1) ^ 0xEDB88320;
                }else {
                    n = n>>>1;
                }
            }
            // For example, i = 128 shifts right seven times to 1, and the eighth step gives
            // 0xEDB88320.
            crcTable[i] = n;
        }
    }

    public static int computeCrc32(byte[] bytes,int start,int len){
        int madeCrc = -1;
        for(int i = start;i < start + len;i++){
            // The & 0xFF keeps only the low byte, so sign extension of negative bytes does not
            // change the table index.
            madeCrc = (madeCrc >>> 8) ^ (crcTable[(madeCrc ^ bytes[i]) & 0xFF]);
        }
        return madeCrc;
    }

    public static int updateCrc(byte[] bytes,int start,int len,int oldCrc){
        int madeCrc = oldCrc;
        for(int i = start;i < start + len;i++){
            madeCrc = (madeCrc >>> 8) ^ (crcTable[(madeCrc ^ bytes[i]) & 0xFF]);
        }
        return madeCrc;
    }

}
