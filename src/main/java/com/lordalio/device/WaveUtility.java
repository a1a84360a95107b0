/*
 * Converts a WAVE recording sampled above 32 kHz into a file at 32000 samples per second. It
 * parses the RIFF header and loads the 16-bit samples, then multiplies them by a sine at the mixer
 * frequency, runs the product through a four-section IIR cascade and keeps every Nth result.
 * Format fields read by readHeader are shared state that createWaveFile reuses for the output
 * header, and the filter's coefficient and delay arrays persist across IIRFilterBiquadForm1 calls.
 * Callers must set the wave path and the ReadingDynamicPoint before heterodynWave, which passes
 * that point the output name, or null if writing failed.
 */
package com.lordalio.device;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

public class WaveUtility {
	private int mixerFrequency;
	/**
	 * Only decides whether heterodynWave converts at all; the filter and divider use the rate read
	 * from the header instead.
	 */
	private int waveSampleRate; // Original wave sample rate
	
	short compressionCode=0;
	short numberChannels=0;
	short blockAlign=0;
	short bitsPerSample=0;
	long sampleRate=0;
	long bytesPerSecond=0;
	/**
	 * numberFrames is set to bytes per sample times channels, e.g. 2 for 16-bit mono;
	 * numberSamples is the data chunk length divided by bytes per sample.
	 */
	long numberFrames=0,numberSamples=0;
	/**
	 * Whole seconds only, since readHeader divides integers.
	 */
	long timeLength; // In seconds.
	private String waveFilePath;
	/**
	 * Bare output file name without directory, or null whenever no converted file was produced.
	 */
	public String heterodynWaveFile;

	public String waveRecordName;
	private ReadingDynamicPoint dynamic_point;

	/**
	 * Holds the decoded input samples and, after heterodynWave's loop, the decimated output
	 * written over the front of the same array.
	 */
	private short[] playbackSample;
	
	/* Constants used for wave I/O */
	private final int FMT_CHUNK_ID = 0x666D7420;
	private final int DATA_CHUNK_ID = 0x64617461;
	private final int RIFF_CHUNK_ID = 0x52494646;
	private final int RIFF_TYPE_ID = 0x57415645;
	
	/**
	 * One slot per biquad section; the filter code indexes sections 0 to 3 directly.
	 */
	private int REG_SIZE=4;
	/**
	 * Per-section delay lines: X1/X2 hold that section's previous two inputs, Y1/Y2 its previous
	 * two outputs.
	 */
	double[] RegX1;
	double[] RegX2;
	double[] RegY1;
	double[] RegY2;
	double[] Reg0;
	double[] Reg1;
	double[] Reg2;

	/* IIR Filter coeff */
	double [] a2;
	double [] a1;
	double [] a0;
	double [] b2;
	double [] b1;
	double [] b0;

	int numSections;

	public WaveUtility(String record_name, int mixer_freq, int sample_rate) {
		waveRecordName = record_name;
		mixerFrequency = mixer_freq;
		waveSampleRate = sample_rate;
		RegX1 = new double[REG_SIZE];
		RegX2 = new double[REG_SIZE];
		RegY1 = new double[REG_SIZE];
		RegY2 = new double[REG_SIZE];
		Reg0  = new double[REG_SIZE];
		Reg1  = new double[REG_SIZE];				
		Reg2  = new double[REG_SIZE];
		a0  = new double[REG_SIZE];
		a1  = new double[REG_SIZE];
		a2  = new double[REG_SIZE];
		b0  = new double[REG_SIZE];
		b1  = new double[REG_SIZE];
		b2  = new double[REG_SIZE];
	}
	
	public void setWavePath(String path) {
		waveFilePath = path;
	}
	
	public void setReadingDynamicPoint(ReadingDynamicPoint dp) {
		dynamic_point = dp;
	}

	// 4 biquad sections @ 128k
	private void load_coeff_iir_600Hz_to_2k6_128000sps() {

		// Fills all four sections for a 128000 samples-per-second input; the 256000 and 64000
		// loaders below follow the same layout.
		a0[0] =  1.0; a1[0] =  -1.9444846871741885; a2[0] = 0.9460655208340081;
		b0[0] =  0.2831887752234118;b1[0] = -0.5663471911718849;b2[0] =  0.2831887752234118;
		a0[1] =  1.0; a1[1] =  -1.8671872909242389; a2[1] =   0.8758881500688012;
		b0[1] =  0.2621823615683843;b1[1] = -0.48866507626639355;b2[1] =  0.2621823615683843;
		a0[2] =  1.0; a1[2] =  -1.984743091096238; a2[2] =   0.9856904830167151;
		b0[2] =  0.12344932152027242;b1[2] = -0.24689626544115134;b2[2] =  0.12344932152027242;
		a0[3] =  1.0; a1[3] =  -1.927853736281637; a2[3] =   0.9431767275821373;
		b0[3] =  0.11812483644701191;b1[3] = -0.15876290310741176;b2[3] = 0.11812483644701194;

		numSections = 4;
		
		// Zeroing the delay lines keeps samples from an earlier conversion out of the first
		// outputs of the new one.
		for (int j=0;j<REG_SIZE;j++) {
			RegX1[j] = 0.0;
			RegX2[j] = 0.0;
			RegY1[j] = 0.0;
			RegY2[j] = 0.0; 				
		}
	}

	// 4 biquad sections @ 256K 
	private void load_coeff_iir_600Hz_to_2k6_256000sps() {

		a0[0] =  1.0; a1[0] =  -1.9733678551146596; a2[0] = 0.9737525486513066;
		b0[0] =  0.2804805553064185;b1[0] = -0.5609537801069963;b2[0] =  0.2804805553064186;
		a0[1] =  1.0; a1[1] =  -1.93854866543411; a2[1] =   0.9405563712295678;
		b0[1] =  0.2709186986620425;b1[1] = -0.5335352961585592;b2[1] =  0.27091869866204243;
		a0[2] =  1.0; a1[2] =  -1.992867569684064; a2[2] =   0.9930952291399773;
		b0[2] =  0.11518002169282851;b1[2] = -0.2303595012100125;b2[2] =  0.11518002169282851;
		a0[3] =  1.0; a1[3] =  -1.9696600060191825; a2[3] =   0.9731422210775679;
		b0[3] =  0.11286585500062143;b1[3] = -0.2071752861151084;b2[3] =  0.11286585500062143;

		numSections = 4;
		
		for (int j=0;j<REG_SIZE;j++) {
			RegX1[j] = 0.0;
			RegX2[j] = 0.0;
			RegY1[j] = 0.0;
			RegY2[j] = 0.0; 				
		}
	}
	/* 4 biquad sections @ 64K */
	private void load_coeff_iir_600Hz_to_2k6_64000sps() {

		a0[0] =  1.0; a1[0] =  -1.8892506818222012; a2[0] = 0.8956895782117891;
		b0[0] =  0.2923147635281811;b1[0] = -0.5844953015807766;b2[0] =   0.2923147635281811;
		a0[1] =  1.0; a1[1] =  -1.748007347716167;  a2[1] =   0.7790185194510285;
		b0[1] =  0.25423832077183806;b1[1] =    -0.3912566557822288;b2[1] =  0.25423832077183806;
		a0[2] =  1.0; a1[2] =  -1.967763169867561;  a2[2] =   0.9716889053873524;
		b0[2] =  0.14768612596132166;b1[2] = -0.2953600247171404;b2[2] =  0.14768612596132166;
		a0[3] =  1.0; a1[3] =  -1.8397409900756538; a2[3] =   0.8958111147029305;
		b0[3] =  0.13615352855225774; b1[3] = -0.04384275330278747;b2[3] =  0.13615352855225774;

		numSections = 4;
		
		for (int j=0;j<REG_SIZE;j++) {
			RegX1[j] = 0.0;
			RegX2[j] = 0.0;
			RegY1[j] = 0.0;
			RegY2[j] = 0.0; 				
		}
	}
	
	void print_iir_coeff()
	{
		for (int section=0;section<numSections;section++) {
			System.out.println("Section: "+section+ " a0: "+a0[section]+ " a1: "+a1[section]+ " a2: "+a2[section]+" b0: "+ b0[section]+ " b1: "+b1[section]+" b2: "+b2[section]);
		}
	}
	
	void print_reg()
	{
		for (int i=0;i<REG_SIZE;i++) {
			System.out.println("Reg#: "+(i+1)+ " RegX1: "+ RegX1[i]+ " RegX2: "+ RegX2[i]+" RegY1: "+RegY1[i]+" RegY2: "+RegY2[i]);	
		}
	}

	
	/**
	 * Fills nrofsamplemix entries with 2*sin(2*pi*f*i/samplerate), so amplitude is 2; e.g. f 2000
	 * at 128000 samples per second gives i=16 a phase of a quarter cycle and the value 2.
	 */
	void get_MixerSignal(long nrofsamplemix,long samplerate,long Mixer_freq,double[] MixerData)
	{
		int i;

		try {		
			for (i=0;i<nrofsamplemix;i++)
			{
				double t = (double) i/samplerate;
				MixerData[i] = 2*Math.sin(Mixer_freq*t*2*Math.PI);
			}
		}  catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
		
	/* Helper methods */
	private long readUnsignedIntLE(DataInputStream in) throws IOException
    {
		// Assembles the four bytes least significant first, e.g. bytes 10 00 00 00 give 16.
		byte[] buffer = new byte[4];
		in.readFully(buffer);
		return buffer[0] & 0xFF |
			   (buffer[1] & 0xFF) << 8 |
			   (buffer[2] & 0xFF) << 16 |
			   (buffer[3] & 0xFF) << 24;
    }

    private short readUnsignedShortLE(DataInputStream in) throws IOException
    {
    	byte[] buffer = new byte[2];
		in.readFully(buffer);
		// Combined low byte first and cast to short, so samples come back as signed 16-bit values:
		// FF 7F gives 32767 and 00 80 gives -32768.
		return (short)(buffer[0] & 0xFF |
			   (buffer[1] & 0xFF) << 8);
    }
    
    private void writeUnsignedIntLE(DataOutputStream out, int value) throws IOException {
		byte[] buffer = new byte[4];
		// Low byte first, the inverse of readUnsignedIntLE.
		buffer[0] = (byte) (value & 0xFF);
		buffer[1] = (byte) (value >> 8 & 0xFF);
		buffer[2] = (byte) (value >> 16 & 0xFF);
		buffer[3] = (byte) (value >> 24 & 0xFF);
    	out.write(buffer);
    }
    
    private void writeUnsignedShortLE(DataOutputStream out, short value) throws IOException {
		byte[] buffer = new byte[2];
		// The mask after each shift keeps only eight bits, so negative samples round-trip through
		// readUnsignedShortLE unchanged.
		buffer[0] = (byte) (value & 0xFF);
		buffer[1] = (byte) (value >> 8 & 0xFF);
    	out.write(buffer);
    }

    void printHeader() {
    	// Display the summary of this wave file.
		System.out.println("\tDuration     : " + timeLength + " sec.");
	    System.out.println("\tSampleRate   : " + sampleRate);
		System.out.println("\tnumberSamples: " + numberSamples);
	}
    
	private boolean readHeader(DataInputStream din) {
		boolean foundData = false;
		
		// Chunk IDs are compared with readInt, which is big-endian, so the ID bytes match the
		// constants in file order; sizes and format fields use the little-endian helpers.
		try {
			// First four bytes = RIFF
			if (din.readInt() != RIFF_CHUNK_ID) {
			  throw new Exception("Invalid WAV chunk header.");
			}
			
			// Skip over 4 byte block
			readUnsignedIntLE(din);
			
			// Read the RIFF chunk type
			if (din.readInt() != RIFF_TYPE_ID) {
			  throw new Exception("Invalid WAV chunk header.");
			}
			
			boolean foundFmt = false;
			long chunkID;
			long chunkLength = 0;
		
			// Walk the chunks until the data chunk is found
			while (!foundData && (din.available() > 0)) {
				
				// Each chunk is an ID plus a little-endian length; the loop stops right after the
				// data chunk's header, leaving the stream at the first sample for readData.
				chunkID = din.readInt();
				chunkLength = readUnsignedIntLE(din);
				
				switch ((int)chunkID) {
					case FMT_CHUNK_ID:
						foundFmt = true;
						// The fmt body starts with the 16 bytes of fields read here; any extra
						// bytes are skipped with chunkLength - 16.
						compressionCode=readUnsignedShortLE(din);
						numberChannels=readUnsignedShortLE(din);
						sampleRate=readUnsignedIntLE(din);
						bytesPerSecond=readUnsignedIntLE(din);
						blockAlign=readUnsignedShortLE(din);
						bitsPerSample=readUnsignedShortLE(din);
						din.skip(chunkLength - 16);
						break;
		
					case DATA_CHUNK_ID:
						if (!foundFmt) {
							throw new Exception("This implementation requires WAV fmt chunks precede data chunks.");
						}
						foundData = true;
						numberFrames=((bitsPerSample+7)/8)*numberChannels;
						// E.g. 16-bit audio gives (16+7)/8 = 2 bytes per sample, so a 256000-byte
						// chunk yields 128000 samples.
						numberSamples=chunkLength/((bitsPerSample+7)/8);
						
						if (bytesPerSecond > 0) {
							// E.g. 512000 data bytes at 256000 bytes per second give 2; the zero
							// check avoids a division-by-zero exception on long values.
							timeLength = chunkLength / bytesPerSecond;
						} else {
							timeLength = 0;
						}
						break;
						
					// This chunk ID is skipped exactly like the default branch.
					case 1717658484:
						din.skip(chunkLength);
						break;
						
					default:
						// Skip over the chunk
						din.skip(chunkLength);
						break;
				}
			}

		} catch (Exception e) {
		}
		// Every exception above, including the invalid-header ones, is swallowed, so false covers
		// any failure before the data chunk is reached.
		return foundData;
	}

	/**
	 * Reads from the position readHeader left at the start of the data payload, two bytes per
	 * sample, into a freshly allocated array.
	 */
	private boolean readData(DataInputStream din) {		
		try {
			// The data chunk cannot hold more samples than the bytes left in the file.
			long maxSamples = din.available() / 2;
			// E.g. a header claiming 200000 samples with 100000 bytes left yields 50000; if the
			// stream ends early the remaining slots stay 0.
			numberSamples = Math.max(0, Math.min(numberSamples, maxSamples));
			playbackSample = new short[(int) numberSamples];

			for (int i=0;i<numberSamples && din.available() > 0;i++)
			{
			   playbackSample[i]=readUnsignedShortLE(din);
			}
			return true;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return(false);
		}
	}

	
	/**
	 * Feeds Input through sections 0 to 3 in series: each section's newly stored RegY1 becomes the
	 * next section's input, and the delay arrays carry state into the next call, so samples must
	 * arrive in time order after a coefficient loader has reset them.
	 */
	double IIRFilterBiquadForm1(double Input,int i)
	{
	
		// Cascade of four direct form I biquad sections, each:
		// y(n) = a0*(b0*x(n) + b1*x(n-1) + b2*x(n-2)) - a1*y(n-1) - a2*y(n-2)
	
		double CenterTap = Input*b0[0] + b1[0]*RegX1[0] + b2[0]*RegX2[0];
		double Zo        = a0[0]*CenterTap	- a1[0]*RegY1[0] - a2[0]*RegY2[0];
		RegX2[0]= RegX1[0]; RegX1[0]= Input;
		RegY2[0]= RegY1[0]; RegY1[0]= Zo;
		
		CenterTap = RegY1[0]*b0[1] + b1[1]*RegX1[1] + b2[1]*RegX2[1];
		Zo      = a0[1]* CenterTap - a1[1]* RegY1[1] - a2[1]*RegY2[1];
		RegX2[1]= RegX1[1]; RegX1[1]= RegY1[0];
		RegY2[1]= RegY1[1]; RegY1[1]= Zo;

		CenterTap = RegY1[1]*b0[2] + b1[2]*RegX1[2] + b2[2]*RegX2[2];
		Zo      = a0[2]* CenterTap - a1[2]* RegY1[2] - a2[2]*RegY2[2];
		RegX2[2]= RegX1[2]; RegX1[2]= RegY1[1];
		RegY2[2]= RegY1[2]; RegY1[2]= Zo;

		CenterTap = RegY1[2]*b0[3] + b1[3]*RegX1[3] + b2[3]*RegX2[3];
		Zo      = a0[3]* CenterTap - a1[3]* RegY1[3] - a2[3]*RegY2[3];
		RegX2[3]= RegX1[3]; RegX1[3]= RegY1[2];
		RegY2[3]= RegY1[3]; RegY1[3]= Zo;
		
		return Zo;
	}

	
	/**
	 * E.g. /data/rec.v2.wav gives heterodynWaveFile rec_32k.wav and returns /data/rec_32k.wav in
	 * the same directory.
	 */
	String buildHeterodyneWaveFile() {
		Path path = Paths.get(waveFilePath);
		Path fileName = path.getFileName();   // The file name
		Path parentDir = path.toAbsolutePath().getParent(); // parent directory of the file
		String name;

		// Everything from the first dot onward is dropped; a leading dot (pos 0) keeps the whole
		// name.
		int pos = fileName.toString().indexOf('.');
		if (pos > 0) {
			name = fileName.toString().substring(0, pos);
		} else {
			name = fileName.toString();
		}
		heterodynWaveFile = name.concat("_32k.wav");
		
		return parentDir.toString() + File.separatorChar + heterodynWaveFile;
	}

	public void heterodynWave() {
		int NofsampleMixer;
		String destFileName;
		int sampleDivider;
		int nrofsampleAt32000 = 0;

		// Check if conversion is needed
		if (waveSampleRate > 32000) {
			// The output path also sets heterodynWaveFile, which later steps clear to null on any
			// failure.
			destFileName = buildHeterodyneWaveFile();
			File file = new File(waveFilePath);
			
			try {
				System.out.println(String.format("Start converting %s to %s (sampleRate: %d)", waveFilePath,destFileName,waveSampleRate));
				FileInputStream fs= new FileInputStream(file);
				DataInputStream din = new DataInputStream(fs);
				
				if (readHeader(din)) {
					printHeader();
					
					// Coefficients are picked by the rate in the header, not the constructor rate.
					switch((int) sampleRate) {
						case 256000: load_coeff_iir_600Hz_to_2k6_256000sps();
							break;
						case 128000: System.out.println("\tload_coeff_iir_600Hz_to_2k6_128000sps");
							load_coeff_iir_600Hz_to_2k6_128000sps();
							break;
						case 64000:load_coeff_iir_600Hz_to_2k6_64000sps();
							break;
						default:
							heterodynWaveFile = null;
							// Closing the stream here makes readData fail below, since available()
							// throws on a closed FileInputStream, so unsupported rates end in the
							// catch block with no output file.
							fs.close();
							// The other sample rates will not be supported
							break;
					}
					
					if (!readData(din)) {
						throw new Exception("Failed to read wave data");
					}
					
					// Decimation ratio down to 32 kHz
					sampleDivider = (int) sampleRate / 32000;
					// 256000, 128000 and 64000 give dividers 8, 4 and 2; a rate under 32000 gives
					// 0 and is rejected.
					if (sampleDivider <= 0) {
						throw new Exception("Unsupported wave sample rate: " + sampleRate);
					}
					// One second of mixer samples: an integer mixer frequency completes whole
					// cycles in that second, so wrapping j back to 0 keeps the sine continuous.
					NofsampleMixer = (int) sampleRate;
					
					double[] sineMixer = new double[NofsampleMixer];
					
					get_MixerSignal(NofsampleMixer, sampleRate, mixerFrequency, sineMixer);
					int j = 0;
					double waveform=0;
					double waveformFiltered=0;
					
					System.out.println("\tsampleDivider: "+sampleDivider);
					
					for (int i=0;i<numberSamples;i++)
					{
						if (j >= NofsampleMixer)  j = 0;
	
						waveform =  sineMixer[j] * playbackSample[i];
						
						waveformFiltered = IIRFilterBiquadForm1(waveform,i);
	
						/****** Store 32k samples *******/
						if (i % sampleDivider == 0) // Keep one sample out of every sampleDivider.
						{	
							// The write index grows by one only every sampleDivider steps, so it
							// never overtakes i and unread input is not overwritten; e.g. with
							// divider 4, i=8 writes slot 2.
							playbackSample[nrofsampleAt32000] = (short) waveformFiltered;
							nrofsampleAt32000++;
						}
						j++;
					}
					
					// The output is written at 32000 with the input's other format fields, through
					// createWaveFile.
					if (!createWaveFile(destFileName, nrofsampleAt32000, 32000, playbackSample)) {
						
						heterodynWaveFile = null;
						System.out.println("Failed to create 32k wave file");
					} else {
						System.out.println("Convert wave to 32k: nr of samples: "+nrofsampleAt32000);
					}
					
					// Update the device attribute
					dynamic_point.setHeterodyneWaveFile(heterodynWaveFile);
				} else {
					heterodynWaveFile = null;
				}
	
				//Close the input stream
				fs.close();				
			}catch(Exception e) {
				heterodynWaveFile = null;
				System.out.println(e.getMessage());
				e.printStackTrace();
			}
		} else {
			heterodynWaveFile = null;
		}
	}
	
	boolean createWaveFile(String fileName, long nrofSamples, long sample_rate, short[] data) {
			boolean ret = false;
			
			try {
				   File file = new File(fileName);
	
					FileOutputStream fs= new FileOutputStream(file);
					DataOutputStream dataOut = new DataOutputStream(fs);

					// The RIFF size counts everything after its own first 8 bytes: the 44-byte
					// header plus 2 bytes per sample minus 8, e.g. 32000 samples give 64036.
					long ChunkSize = 44+2*nrofSamples-8;
					
					// Write the RIFF Chunk
					dataOut.writeInt(RIFF_CHUNK_ID);
					writeUnsignedIntLE(dataOut,(int) ChunkSize);
					dataOut.writeInt(RIFF_TYPE_ID);
	
					// Write the fmt chunk id
					dataOut.writeInt(FMT_CHUNK_ID);
					writeUnsignedIntLE(dataOut,16);  // fmt chunk size
					// These fields come from the last readHeader, so this method relies on a prior
					// successful header read; the byte rate assumes 2 bytes per frame.
					writeUnsignedShortLE(dataOut,compressionCode);
					writeUnsignedShortLE(dataOut,numberChannels);
					writeUnsignedIntLE(dataOut,(int) sample_rate);   // samplerate
					writeUnsignedIntLE(dataOut,2*(int) sample_rate); // BytePerSecond
					writeUnsignedShortLE(dataOut,blockAlign);
					writeUnsignedShortLE(dataOut,bitsPerSample);
					
					dataOut.writeInt(DATA_CHUNK_ID);
					ChunkSize = 2*nrofSamples;
					writeUnsignedIntLE(dataOut,(int) ChunkSize);
					
					// data must hold at least nrofSamples entries.
					for(int i=0;i<nrofSamples;i++)
					{
						writeUnsignedShortLE(dataOut,data[i]);
					}
	
					fs.close();
					ret = true;
				} catch(Exception e) {
					System.out.println(e.getMessage());
					e.printStackTrace();
				}
			
			return ret;
		}

}
