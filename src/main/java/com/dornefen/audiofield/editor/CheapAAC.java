/*
 * Lists the AAC frames of an MP4's sound track as file offsets, sizes and a gain read from each
 * frame's first bits, and writes a shortened MP4 that holds the chosen frames. readFile parses the
 * box tree without loading the media data box. It then walks the sample table chunk by chunk over
 * a memory map of the whole file. writeParts parses the input again and rebuilds the sample table
 * so all chosen frames lie in one chunk. It then drops the other tracks and the track's edit box,
 * rescales the durations and writes ftyp, moov, an mdat header and the frame bytes in that order.
 * The chunk offset depends on moov's final size, so it is set only after every other moov edit.
 */
package com.dornefen.audiofield.editor;

import com.dornefen.audiofield.AudioCodecs;

import org.mp4parser.Box;
import org.mp4parser.IsoFile;
import org.mp4parser.PropertyBoxParserImpl;
import org.mp4parser.boxes.iso14496.part12.FileTypeBox;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.SampleSizeBox;
import org.mp4parser.boxes.iso14496.part12.SampleTableBox;
import org.mp4parser.boxes.iso14496.part12.SampleToChunkBox;
import org.mp4parser.boxes.iso14496.part12.StaticChunkOffsetBox;
import org.mp4parser.boxes.iso14496.part12.TimeToSampleBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.tools.Path;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * AAC in an MP4 (.m4a, .mp4): the samples of the sound track are the frames, 1024 PCM samples each.
 */
public class CheapAAC extends CheapSoundFile {

    @Override
    protected void readFile(File inputFile) throws IOException {
        FileInputStream stream = new FileInputStream(inputFile);
        // The parser skips the media data box, so frame bytes are read from the map below rather
        // than from the box tree; getSoundTrack throws if no track has the "soun" handler.
        TrackBox track = getSoundTrack(new IsoFile(stream.getChannel(), new PropertyBoxParserImpl().skippingBoxes("mdat")));
        // mFileSize is set by create before readFile runs; under Java's channel rules the mapping
        // stays readable after the stream is closed.
        ByteBuffer data = stream.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, mFileSize);
        stream.close();

        SampleTableBox table = track.getSampleTableBox();
        mSampleRate = (int) ((AudioSampleEntry) table.getSampleDescriptionBox().getSampleEntry()).getSampleRate();
        // Each AAC frame decodes to 1024 PCM samples per channel.
        mSamplesPerFrame = 1024;
        SampleSizeBox sizes = table.getSampleSizeBox();
        long[] chunkOffsets = table.getChunkOffsetBox().getChunkOffsets();
        // blowup expands the run-length sample-to-chunk entries into one sample count per chunk,
        // e.g. entries starting at chunk 1 with 3 samples and at chunk 4 with 2 give {3, 3, 3, 2,
        // 2} for 5 chunks.
        long[] samplesPerChunk = table.getSampleToChunkBox().blowup(chunkOffsets.length);
        // The sample index runs on across chunks because the size box is indexed over the whole
        // track.
        int sample = 0;
        for (int chunk = 0; chunk < chunkOffsets.length; chunk++) {
            int offset = (int) chunkOffsets[chunk];
            for (int i = 0; i < samplesPerChunk[chunk]; i++) {
                // Samples inside a chunk are stored back to back, so each one starts where the
                // previous one ended.
                int length = (int) sizes.getSampleSizeAtIndex(sample++);
                // A raw AAC frame opening with a single channel element: 3-bit element id 0, 4-bit
                // tag, then the 8-bit global gain
                int bits = ((data.get(offset) & 0xFF) << 8) | (data.get(offset + 1) & 0xFF);
                // With bytes 0x01 0x23, bits is 0x0123, and its top 3 bits are 0, so the gain is
                // (0x0123 >> 1) & 0xFF = 145; any other element id gives gain 0.
                addFrame(offset, length, (bits >> 13) == 0 ? (bits >> 1) & 0xFF : 0);
                offset += length;
            }
            // Progress is checked once per chunk; false stops reading and keeps the frames added
            // so far.
            if (!keepGoing(offset)) {
                break;
            }
        }
    }

    private static TrackBox getSoundTrack(IsoFile isoFile) throws IOException {
        for (TrackBox track : Path.<TrackBox>getPaths(isoFile, "moov/trak")) {
            if ("soun".equals(track.getMediaBox().getHandlerBox().getHandlerType())) {
                return track;
            }
        }
        throw new IOException("No sound track");
    }

    /**
     * Samples inside the MP4 can't be played from a byte offset.
     */
    @Override
    public long getSeekableFrameOffset(int frame) {
        return -1;
    }

    /**
     * Writes the input's file type and movie boxes with only the sound track, its sample tables
     * rewritten for the chosen samples, which follow in one chunk in the media data box.
     */
    @Override
    protected void writeParts(File outputFile, int... bounds) throws IOException {
        FileInputStream in = new FileInputStream(mInputFile);
        IsoFile isoFile = new IsoFile(in.getChannel(), new PropertyBoxParserImpl().skippingBoxes("mdat"));
        FileTypeBox fileType = Path.getPath(isoFile, "ftyp");
        MovieBox movie = isoFile.getMovieBox();
        TrackBox track = getSoundTrack(isoFile);

        // Counts the frames over all pairs, e.g. bounds {0, 10, 20, 30} gives 20.
        int count = 0;
        for (int i = 0; i < bounds.length; i += 2) {
            count += bounds[i + 1] - bounds[i];
        }
        long[] sizes = new long[count];
        long dataSize = 0;
        // count is reused as the fill index, so after the loop it again equals the number of
        // output samples.
        count = 0;
        for (int i = 0; i < bounds.length; i += 2) {
            for (int frame = bounds[i]; frame < bounds[i + 1]; frame++) {
                sizes[count++] = mFrameLens[frame];
                dataSize += mFrameLens[frame];
            }
        }

        SampleTableBox table = track.getSampleTableBox();
        // Every output sample gets the delta of the input's first time-to-sample entry.
        long sampleDuration = table.getTimeToSampleBox().getEntries().get(0).getDelta();
        TimeToSampleBox times = new TimeToSampleBox();
        times.setEntries(Collections.singletonList(new TimeToSampleBox.Entry(count, sampleDuration)));
        SampleToChunkBox chunks = new SampleToChunkBox();
        // From chunk 1 on, each chunk holds count samples using sample description 1, and there is
        // only one chunk.
        chunks.setEntries(Collections.singletonList(new SampleToChunkBox.Entry(1, count, 1)));
        SampleSizeBox sizeBox = new SampleSizeBox();
        sizeBox.setSampleSizes(sizes);
        StaticChunkOffsetBox offsets = new StaticChunkOffsetBox();
        // A one-entry array gives this box its final size, so movie.getSize() further down already
        // counts it.
        offsets.setChunkOffsets(new long[1]);
        List<Box> tableBoxes = new ArrayList<>();
        tableBoxes.add(table.getSampleDescriptionBox());
        tableBoxes.add(times);
        tableBoxes.add(chunks);
        tableBoxes.add(sizeBox);
        tableBoxes.add(offsets);
        table.setBoxes(tableBoxes);

        // The edit list of the input no longer fits; other tracks are dropped
        List<Box> trackBoxes = new ArrayList<>();
        for (Box box : track.getBoxes()) {
            if (!"edts".equals(box.getType())) {
                trackBoxes.add(box);
            }
        }
        track.setBoxes(trackBoxes);
        List<Box> movieBoxes = new ArrayList<>();
        for (Box box : movie.getBoxes()) {
            // Keeps every box that is not a track, plus the sound track itself.
            if (!(box instanceof TrackBox) || box == track) {
                movieBoxes.add(box);
            }
        }
        movie.setBoxes(movieBoxes);

        MediaHeaderBox mediaHeader = track.getMediaBox().getMediaHeaderBox();
        MovieHeaderBox movieHeader = movie.getMovieHeaderBox();
        // The media header uses the media timescale, and the movie and track headers use the movie
        // timescale. E.g. 100 samples of delta 1024 give 102400; at 44100 and 1000 this becomes
        // 102400 * 1000 / 44100 = 2321.
        long duration = count * sampleDuration;
        mediaHeader.setDuration(duration);
        duration = duration * movieHeader.getTimescale() / mediaHeader.getTimescale();
        movieHeader.setDuration(duration);
        track.getTrackHeaderBox().setDuration(duration);

        // The single chunk starts after ftyp, moov and the 8-byte mdat header written just below.
        offsets.setChunkOffsets(new long[] {fileType.getSize() + movie.getSize() + 8});
        FileOutputStream out = new FileOutputStream(outputFile);
        FileChannel outChannel = out.getChannel();
        fileType.getBox(outChannel);
        movie.getBox(outChannel);
        ByteBuffer mediaDataHeader = ByteBuffer.allocate(8);
        // The mdat size counts its own 8-byte header.
        mediaDataHeader.putInt((int) (dataSize + 8)).put(IsoFile.fourCCtoBytes("mdat")).flip();
        outChannel.write(mediaDataHeader);
        for (int i = 0; i < bounds.length; i += 2) {
            for (int frame = bounds[i]; frame < bounds[i + 1]; frame++) {
                // Frames are copied in the same order as the sizes array, which keeps them
                // contiguous as the single-chunk table describes.
                in.getChannel().transferTo(mFrameOffsets[frame], mFrameLens[frame], outChannel);
            }
        }
        out.close();
        in.close();
    }

    @Override
    public int getCodec() {
        return AudioCodecs.AAC;
    }
}
