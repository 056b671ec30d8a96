/*
 * Splits a line-oriented export file into numbered data-N.json files per entity and hands each to
 * the import file handler. FileReader reads the channel through a 4096-byte buffer and returns one
 * Line per newline, held as 4096-byte chunks; Line inspects its first chunk to mark itself as a
 * header, an entity start, an end-of-file footer or plain data. internalSplit skips a leading
 * header, requires an entity-start line next, then for each entity creates a directory and an
 * import tracker and writes its lines into numbered files. A new file starts at each entity start
 * or once the bytes written reach the size limit. Each finished file is either summarized, when
 * its tracker reports a successful earlier attempt, or passed to fileReady, and done() follows the
 * last file.
 */
package com.brilabex.contentmanagement;

import com.brilabex.logging.LogUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

/**
 * Beyond the simplest of cases, this will not result in very even splits
 */
public class SimpleFileSplitter extends EntityBasedFileSplitter {

    /**
     * Logs under the base class's name, so this splitter's messages appear as
     * EntityBasedFileSplitter's.
     */
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(EntityBasedFileSplitter.class);
    
    public SimpleFileSplitter(DataImportProcessor.FileHandler fileHandler, EntityBasedImportTracker.ImportSummaryCallback summaryCallBack) {
        super(fileHandler, summaryCallBack);
    }
    
    @Override
    protected void internalSplit(File sourceFile, File topDir) throws Exception {
       
        
        
        // Both the stream and its channel are closed on every exit, including the early returns
        // below.
        try(FileInputStream fis = new FileInputStream(sourceFile); FileChannel inputChannel = fis.getChannel()) {
            FileReader reader = new FileReader(inputChannel);
            
            Line line = reader.getNextLine();
            // Only a first line can be a skipped header.
            if(line != null && line.isHeader()) {
                line = reader.getNextLine();
            }

            if(line == null) {
                _logger.warn("Empty file " + sourceFile.getName());
                return;
            }
            
            // Data before the first entity line is not accepted; the file is skipped without
            // calling done().
            if(!line.isEntityStart()) {
                _logger.warn("Expected data file " + sourceFile.getName() + " to start with entity line");
                return;
            }

            // These carry over between files, so continuation files reuse the latest entity's
            // directory, entity line and tracker.
            File splitFile = null;
            Line entityLine = null;
            int fileIndex = 0;
            EntityBasedImportTracker tracker = null;
            do {
                
                int size = 0;
                // fileIndex resets here, so each entity directory numbers from data-0.json and its
                // continuation files become data-1.json, data-2.json and so on.
                if(line.isEntityStart()) {
                    fileIndex = 0;
                    File dir = createDataDirectories(topDir, line.getType(), line.getName());
                    splitFile = new File(dir, String.format("data-%s.json", Integer.valueOf(fileIndex++)));
                    entityLine = line;
                    
                    //summaries go with the entities
                    tracker = new EntityBasedImportTracker(dir.getAbsolutePath());
                    _fileHandler.newEntity(line.getName(), line.getType(), tracker);
                    
                } else {
                    splitFile = new File(splitFile.getParentFile(), String.format("data-%s.json", Integer.valueOf(fileIndex++)));
                }
                
                // A file left at this path by an earlier run is removed so the new file starts
                // empty.
                Files.deleteIfExists(splitFile.toPath());
                splitFile.createNewFile();
                
                try(FileOutputStream foc = new FileOutputStream(splitFile); FileChannel oc = foc.getChannel()) {
                    
                    // A continuation file begins with a copy of the entity line so it names its
                    // entity, and those bytes count toward its size.
                    if(!line.isEntityStart()) {
                        size = writeLine(entityLine, size, oc);
                    }
                    // At least the current line is written; the loop stops before an entity start
                    // or footer line, leaving it in line for the outer loop, so the footer is
                    // never copied. Size is checked after each write, so a file can pass 10240000
                    // by one line: at 10239990 bytes a 100-byte line makes 10240090 and the file
                    // ends.
                    do {
                        size = writeLine(line, size, oc);
                        line = reader.getNextLine();
                    } while(line != null && !line.isEntityStart() && !line.isEndOfFile() && size < 10240000);
                }
                
                
                // The tracker is keyed by the split file's absolute path.
                if(tracker.previousAttemptSuccessful(splitFile.getAbsolutePath())) {
                    tracker.summarize(splitFile.getAbsolutePath(), _summaryCallBack);
                } else {
                    _fileHandler.fileReady(splitFile.getAbsolutePath());
                }
            } while(line != null && !line.isEndOfFile());
            _fileHandler.done();
        }
    }

    /**
     * Resets the line and rewinds each chunk because an entity line is written again into every
     * continuation file and earlier writes advanced its positions. Returns the running total, e.g.
     * size 100 plus chunks of 4096 and 10 bytes gives 4206.
     */
    protected int writeLine(Line line, int size, FileChannel oc) throws IOException {
        line.reset();
        ByteBuffer chunk = null;
        while((chunk = line.nextChunk()) != null) {
            chunk.position(0);
            size += chunk.limit();
            oc.write(chunk);
        }
        return size;
    }
    
    
    /**
     * Keeps its 4096-byte buffer in read mode between calls, so get() consumes from position to
     * limit.
     */
    protected static class FileReader {
        FileChannel _fileChannel;
        ByteBuffer _byteBuffer;
        
        /**
         * The first read is done here and flipped so the first get() starts at position 0.
         */
        private FileReader(FileChannel fileChannel) {
            try{
            
                _fileChannel = fileChannel;
                _byteBuffer = ByteBuffer.allocate(4096);
                _fileChannel.read(_byteBuffer);
                _byteBuffer.flip();
            } catch(Exception exp) {
                _logger.error("Unexpected exception " + exp.getMessage());
            }
        }
        
        /*
         * Note: possible that there are no more bytes to be read
         */
        Line getNextLine() throws Exception {
            
            //we will try to keep the line to a single chunk if possible.
            //if the line we are reading is larger, we will simply create
            //additional chunks
            ByteBuffer chunk = ByteBuffer.allocate(4096);
            // Full chunks are collected in order, so a 5000-byte line becomes chunks of 4096 and
            // 904 bytes.
            List<ByteBuffer> chunks = new ArrayList<>();
            int count = 0;
            byte[] next = new byte[1];
            next[0] = (byte)0;
            // Reads one byte at a time through get(), stopping at a newline or at end of input.
            while(get(next)) {
                chunk.put(next);
                count++;
                // A full chunk is flipped for reading, stored and replaced by a fresh one.
                if(count == 4096) {
                    chunk.flip();
                    chunks.add(chunk);
                    
                    /*
                     * reallocate
                     */
                    chunk = java.nio.ByteBuffer.allocate(4096);
                    count = 0;
                }
                // The newline is checked after storing it, so it stays in the line and split files
                // keep their line breaks.
                if(next[0] == (byte)'\n') {
                    break;
                }
            };
            
            // Adds the partly filled chunk; a line of exactly 4096 bytes adds no empty trailing
            // chunk.
            if(count > 0) {
                chunk.flip();
                chunks.add(chunk);
            }
            
            // Null only when no bytes at all remained, which callers take as end of input.
            if(chunks.isEmpty()) {
                return null;
            }
            
            return new Line(chunks);
        }
        
        /**
         * Refills the buffer only once it is drained; when the channel has nothing more, the
         * buffer stays empty and this returns false.
         */
        boolean get(byte[] result) throws Exception {
            if (!_byteBuffer.hasRemaining()) {
                _byteBuffer.clear();
                _fileChannel.read(_byteBuffer);
                _byteBuffer.flip();
            }
            if (_byteBuffer.hasRemaining()) {
                result[0] = _byteBuffer.get();
                return true;
            }
            return false;
        }
    }
    
    /*
     * Not the most performing implementation, but
     * most lines are not large
     */
    protected static class Line {
        private List<ByteBuffer> _chunks;
        private Iterator<ByteBuffer> _chunksIt;
        private boolean _isHeader;
        private boolean _isEntityStart;
        private boolean _isEndOfFile;
        private String _name;
        private String _type;
        
        /**
         * Classifies the line from its first chunk only, and only when that chunk is longer than
         * the marker length; shorter lines stay plain data.
         */
        Line(List<ByteBuffer> chunks) {
            if(chunks == null || chunks.isEmpty()) {
                throw new IllegalArgumentException("Empty line");
            }
            _chunks = chunks;
            _chunksIt = chunks.iterator();
            
            ByteBuffer first = chunks.iterator().next();
            if(first.limit()>ENTITY_START_BYTES.length) {
                byte[] startOfline = new byte[ENTITY_START_BYTES.length];
                first.get(startOfline);
                // The first bytes are compared with each marker constant in turn, and at most one
                // flag is set.
                if(Arrays.equals(HEADER_START_BYTES1, startOfline) ||
                   Arrays.equals(HEADER_START_BYTES2, startOfline) ) {
                    _isHeader = true;
                } else if(Arrays.equals(FOOTER_START_BYTES, startOfline)) {
                    _isEndOfFile = true;
                } else if(Arrays.equals(ENTITY_START_BYTES, startOfline)) {
                    // For an entity start the first quoted value is the name, and the next must be
                    // the literal type before the third is read as the type.
                    _name = getQuotedValue(first);
                    String attr = getQuotedValue(first);
                    // If the second quoted value is not type, the line keeps all flags false and
                    // is treated as plain data.
                    if(attr.equals("type")) {
                        _type = getQuotedValue(first);
                        _isEntityStart = true;
                    }
                }
                // Rewinds the chunk so writing later starts at the first byte rather than after
                // the parsed values.
                first.position(0);
            }
        }
        
        /**
         * Skips past the next double quote, reads up to the closing quote and returns the bytes
         * between as a String in the platform default charset. The position is left after the
         * closing quote, so successive calls return successive values, e.g. remaining bytes x
         * "abc" y give abc. The value must lie within the first chunk.
         */
        protected String getQuotedValue(ByteBuffer first) {
            //move to quote
            while(first.hasRemaining() && first.get() != (byte)'\"') {
                //keep shovin'
            }
            //move to second quote
            int start = first.position();
            while(first.hasRemaining() && first.get() != (byte)'\"') {
                //keep shovin'
            }
            // The position is one past the closing quote, so subtracting start and 1 gives the
            // value's length.
            byte[] b = new byte[first.position() - start - 1];
            first.position(start);
            first.get(b);
            
            //eat second quote
            first.get();
            return new String(b);
        }
        
        /**
         * Restarts chunk iteration so writeLine can write the same line more than once.
         */
        void reset() {
            _chunksIt = _chunks.iterator();
        }
        
        ByteBuffer nextChunk() {
            if(_chunksIt.hasNext()) {
                return _chunksIt.next();
            }
            return null;
        }
        
        boolean isHeader() {
            return _isHeader;
        }

        boolean isEntityStart() {
            return _isEntityStart;
        }
        
        boolean isEndOfFile() {
            return _isEndOfFile;
        }

        public String getName() {
            return _name;
        }

        public String getType() {
            return _type;
        }
    }
}
