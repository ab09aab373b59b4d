package com.garvolio.common.custom.locale;

import java.util.Locale;
import java.util.Set;

import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * @desc WrapMessageSource 클래스는 다국어 메시지 리소스를 처리하기 위해 ResourceBundleMessageSource 를 확장한 클래스입니다.
 */
public class WrapMessageSource extends ResourceBundleMessageSource  {
	private String baseName = "";
	
	@Override
	public void setBasename(String basename) {
		this.baseName = basename;
		super.setBasename(basename);
	}

	public String toString() {
		return "WrapMessageSource [baseName=" + this.baseName + "]";
	}
	
	/**
	 * 
	 * @desc keySet 메소드는 다국어 처리 리소스 매핑 정보를 기준으로 key 정보를 Set 형태로 가져오기 위한 메소드 입니다.
	 * @return
	 */
	public Set<String> keySet() {
		return getResourceBundle(this.baseName, Locale.getDefault()).keySet();
	}
}
