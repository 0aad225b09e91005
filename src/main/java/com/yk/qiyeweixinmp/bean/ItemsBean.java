/*
 * String-only record; Lombok @Data generates its accessors and equality.
 */
package com.yk.qiyeweixinmp.bean;

import lombok.Data;

@Data
public class ItemsBean { 

	/**
	 * Starts as "0"; mark and bb_code start empty, other fields null.
	 */
	private String bb_id = "0";
	private String mark = "";
	private String cost;
	private String ft_id;
	private String bb_code = "";
	private String id;
	private String cont;
	private String date;
	private String tota_cost;
	private String rema_cost;
	private String this_cost;
	private String code;
	
	 
}
