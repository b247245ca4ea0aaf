package com.ralravel.zaloads.entity;

/**
 * The values filled into an ad preview template: templatePath is the template file, the other
 * fields replace the matching ##placeholders##. Every field starts as "" so that an unset field
 * leaves its placeholder empty.
 */
public class AdRequest {
	public String templatePath;
	public String avatar;
	public String title;
	public String subtitle;
	public String landCoverUrl;
	public String info;
	public String desc;
	public String timer;
	public String cta;

	public AdRequest() {
		this.templatePath = "";
		this.avatar = "";
		this.title = "";
		this.subtitle = "";
		this.landCoverUrl = "";
		this.info = "";
		this.desc = "";
		this.timer = "";
		this.cta = "";
	}
}
