/*
 * Holds a total uncompressed size and a total compressed size as nullable Long values; both stay
 * null until set, and nothing here ties one to the other.
 */
package cloud.belvitro.parquet.meta;

public class SizingInformation {

    private Long totalUncompressedSize;
    private Long totalCompressedSize;

    public Long getTotalUncompressedSize() {
        return totalUncompressedSize;
    }

    public void setTotalUncompressedSize(Long totalUncompressedSize) {
        this.totalUncompressedSize = totalUncompressedSize;
    }

    public Long getTotalCompressedSize() {
        return totalCompressedSize;
    }

    public void setTotalCompressedSize(Long totalCompressedSize) {
        this.totalCompressedSize = totalCompressedSize;
    }
}
