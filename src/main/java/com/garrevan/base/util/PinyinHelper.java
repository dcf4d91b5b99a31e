package com.garrevan.base.util;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/**
 * 汉字转拼音：把字符串切分为Token，汉字一个字一个Token(带拼音)，其余连续字符为一个Token(原文)
 *
 */
public class PinyinHelper {
	private static PinyinHelper instance;
	private final Transliterator transliterator;

	public static class Token {
		public static final int PINYIN = 1;
		public static final int LATIN = 2;

		public int type;
		// 原文
		public String text;
		// 拼音，LATIN时与原文相同
		public String pinyin;

		public Token(int type, String text, String pinyin) {
			this.type = type;
			this.text = text;
			this.pinyin = pinyin;
		}
	}

	private PinyinHelper() {
		transliterator = Transliterator.getInstance("Han-Latin; Latin-ASCII");
	}

	public static synchronized PinyinHelper getInstance() {
		if (instance == null) {
			instance = new PinyinHelper();
		}
		return instance;
	}

	public ArrayList<Token> toTokens(String input) {
		ArrayList<Token> tokens = new ArrayList<Token>();
		if (input == null) {
			return tokens;
		}
		StringBuilder latin = new StringBuilder();
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
				if (latin.length() > 0) {
					tokens.add(new Token(Token.LATIN, latin.toString(), latin.toString()));
					latin.setLength(0);
				}
				String s = String.valueOf(c);
				tokens.add(new Token(Token.PINYIN, s, transliterator.transliterate(s).trim()));
			} else {
				latin.append(c);
			}
		}
		if (latin.length() > 0) {
			tokens.add(new Token(Token.LATIN, latin.toString(), latin.toString()));
		}
		return tokens;
	}
}
