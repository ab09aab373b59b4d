/*
 * Computes a CRC32 checksum of a file's contents and returns it as a decimal string; there is no
 * inverse, so decode always logs and returns null.
 */
package com.garvolio.common.custom.encoding.encoder;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Component;

/**
 * @desc FileHashEncoder 클래스는 파일의 CRC32 체크섬을 계산합니다. 디코딩은 지원하지 않습니다.
 */
@Component("fileHash")
public class FileHashEncoder extends Encoder {
	
	@Override
	public String encode(Object src) {
		try {
			// Anything that is not a File, null included, gets null rather than an exception.
			if(!(src instanceof File)) {
				LOG.debug("================ fail to fileHash encode... msg = 'src is not File Object'");
				return null;
			} // if
			
			return this.getFileHash((File)src);
		} catch (IOException e) {
			LOG.debug("================ fail to fileHash encode... e => {}", e);
			return null;
		} // try - catch
	}
	
	@Override
	public String decode(Object src) {
		LOG.debug("=============== can not decode sha512 hash => {}", src);
		return null;
	}
	
	private String getFileHash(File file) throws IOException {
		// The checksum arrives as a long, so "%s" prints its decimal digits, e.g. 305419896
		// becomes "305419896".
		return String.format("%s", FileUtils.checksumCRC32(file));
	}
}
