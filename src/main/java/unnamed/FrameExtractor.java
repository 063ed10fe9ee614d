/*
 * Reads a packetised audio stream in two phases. parseHeader consumes header blocks: it builds a
 * StreamFormat from the first one and a SeekHelper from any seek-table block, then returns false
 * at the first audio frame after attaching that seeker. readPacketDuration then reads each frame's
 * size. The format and seeker persist across calls until resetState(true) clears them.
 */
package unnamed;

import java.util.Arrays;
import java.util.Objects;

public final class FrameExtractor extends BaseExtractor {

    public StreamFormat streamFormat;
    public SeekHelper seekHelper;


    @Override
    public final long readPacketDuration(PacketBuffer packet) {
        byte[] data = packet.data;
        // Audio frames start with 0xFF
        if (data[0] == (byte) 0xFF) {
            // The key is the high nibble of the third byte; for example, a byte of 0x69 gives key
            // 6.
            int blockSizeKey = (data[2] & 0xFF) >> 4;
            // Keys 6 and 7 first move the packet past four bytes and one variable-length value,
            // and only then does FrameSizeParser read.
            if (blockSizeKey == 6 || blockSizeKey == 7) {
                packet.skipBytes(4);
                packet.readVarLong();
            }
            int frameSize = FrameSizeParser.parseSize(blockSizeKey, packet);
            packet.setPosition(0);
            return frameSize;
        }
        return -1L;
    }

    @Override
    public final boolean parseHeader(PacketBuffer packet, long position, DecodeResult result) {
        byte[] data = packet.data;
        // After a reset, the first packet is always taken as the stream info block.
        if (this.streamFormat == null) {
            this.streamFormat = new StreamFormat(data, 17);
            result.format = streamFormat.buildFormat(Arrays.copyOfRange(data, 9, packet.limit), null);
            return true;
        }
        StreamFormat format;
        // Block type 3 carries the seek table
        if ((data[0] & 127) == 3) {
            DecodeResult seekTable = FileStore.readHeaderData(packet);
            format = this.streamFormat;
            // Every field is copied except the seek table, which is replaced by the one just read.
            this.streamFormat = new StreamFormat(format.minBlockSize, format.maxBlockSize, format.minFrameSize,
                    format.maxFrameSize, format.sampleRate, format.channels, format.bitsPerSample,
                    format.totalSamples, seekTable, format.metadata);
            this.seekHelper = new SeekHelper(this.streamFormat, seekTable);
            return true;
        } else if (data[0] != (byte) 0xFF) {
            return true;
        } else {
            if (this.seekHelper != null) {
                this.seekHelper.startPosition = position;
                result.seeker = this.seekHelper;
            }
            // The format has to be known once audio frames start
            Objects.requireNonNull(result.format);
            return false;
        }
    }

    @Override
    public final void resetState(boolean reset) {
        super.resetState(reset);
        if (reset) {
            this.streamFormat = null;
            this.seekHelper = null;
        }
    }

}
