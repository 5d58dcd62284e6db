/*
 * Produces and checks detached signatures over order data given as JSON. Before signing or
 * verifying, the JSON is turned into a canonical key=value& string, so the signer and the verifier
 * must derive identical text. A single object is sorted by key with three fields dropped, while an
 * array is processed element by element without sorting. Both operations load the certificate
 * through CastleProperties and a CnccCastle instance, and they report failure through returned
 * message strings or false rather than exceptions.
 */
package com.solredor.base.util;

import cn.com.baosight.bsfc.sign.CnccCastle;

import com.lorvatix.toolkit.CastleException;
import com.lorvatix.toolkit.CastleProperties;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public class SignUtil {
	
	/**
	 * 用户订单签名，返回签名密文
	 * @param path 签名证书路径
	 * @param password 证书密码
	 * @param order 订单内容JSON格式,signature、orderlist、profitShare字段不参与签名,其他会被全部参与签名
	 * @return 签名密文,失败时返回错误信息
	 */
	public static String signDataDetached(String path,String password,String order){
		String srcMess = "";
		try {
			// Any parse failure returns a message string instead of throwing, so a caller gets a
			// String either way and must tell an error text from a signature by its content.
			srcMess = doOrder(order);
			
			System.out.println(srcMess);
		} catch (Exception e1) {
			e1.printStackTrace();
			return "订单格式不正确";
		}
		
		// Each call builds a fresh castle from the certificate path and password; nothing is kept
		// between calls.
		CastleProperties castleProperties = new CastleProperties();
		castleProperties.setmUserCertPassword(password);
		castleProperties.setmUserCertFilePath(path);
		CnccCastle castle = new CnccCastle(castleProperties);
		
		  String signedMess = null;
		try {
			// Each certificate loading failure maps to a returned message, separating a bad path
			// from other certificate errors.
			castle.initCertAppContext();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "证书路径错误";
		} catch (CertificateException e) {
			e.printStackTrace();
			return "证书错误";
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			return "证书错误";
		} catch (IOException e) {
			e.printStackTrace();
			return "证书错误";
		} catch (CastleException e) {
			e.printStackTrace();
			return "证书错误";
		}
		try {
			// Signs the UTF-8 bytes of the canonical string, not the original JSON.
			signedMess = castle.SignDataDetached(srcMess.getBytes("UTF-8"));
			
			// The pattern matches runs of whitespace (and empty matches), so replaceAll strips
			// every space, tab and line break; for example "MIIB\r\nAAA=" becomes "MIIBAAA=".
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(signedMess);
			signedMess = m.replaceAll("");
		} catch (Exception e) {
			e.printStackTrace();
			return "签名失败";
		}

		return signedMess;
	}
	
	/**
	 * 验证签名
	 * @param path 签名证书路径
	 * @param password 证书密码
	 * @param signMess	签名密文
	 * @param srcMess	签名原文
	 * @return 验证结果
	 */
	public static boolean verifySignedDataDetached(String path,String password,String signMess,String srcMess){
		// Stays false on every failure path, including certificate loading and exceptions during
		// verification.
		boolean b = false;
		
		CastleProperties castleProperties = new CastleProperties();
		castleProperties.setmUserCertFilePath(path);
		castleProperties.setmUserCertPassword(password);
		
		CnccCastle castle = new CnccCastle(castleProperties);
		try {
			castle.initCertAppContext();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return b;
		} catch (CertificateException e) {
			e.printStackTrace();
			return b;
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			return b;
		} catch (IOException e) {
			e.printStackTrace();
			return b;
		} catch (CastleException e) {
			e.printStackTrace();
			return b;
		}
		
		// Text ending in "}]" is treated as a JSON array and canonicalised by doArryOrder, and any
		// other text by doOrder; the result must match, byte for byte, what was signed.
		try {
			/*
			 * 订单原文不是最终签名的,所以,在这里处理过后才参与验签.
			 * JSON数组按数组格式处理,否则按单个订单处理.
			 */
			if(!srcMess.endsWith("}]"))
				srcMess = doOrder(srcMess);
			else
				srcMess = doArryOrder(srcMess);
			
			System.out.println(srcMess);
			// Checks the detached signature against the UTF-8 canonical bytes; any exception
			// leaves b false.
			b = castle.VerifySignedDataDetached(signMess, srcMess.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;
	}
	
	/**
	 * base64转码
	 */
	public static String base64(String srcString){
		return Base64.encode(srcString);
		
	}
	
	/**
	 * Parses one JSON object, sorts its entries by key, skips signature, orderlist and
	 * profitShare, and joins the rest as key=value& with a trailing ampersand kept. Example:
	 * {"b":"2","a":"1","signature":"x"} gives "a=1&b=2&". A null value is written as the text
	 * null, and nested values use their toString form.
	 */
	private static String doOrder(String order) throws JsonParseException, JsonMappingException, IOException{
		ObjectMapper mapper = new ObjectMapper();
		Map<String,Object> map = null;
		map = mapper.readValue(order, Map.class);

		String data = "";
		Map.Entry[] mapEntries = getSortedHashtableByKey(map);
		for (Map.Entry entry : mapEntries) {

			String key = entry.getKey().toString();
			String value = entry.getValue()!=null&&entry.getValue()!=""?entry.getValue().toString():"null";
			
			if ("signature".equals(key) || "orderlist".equals(key) || "profitShare".equals(key)) {
				continue;
			}
			
			data = new StringBuilder(data).append(key).append("=")
					.append(value).append("&").toString();

		}
		
		return data;
		
	}
	
	/**
	 * Array form: each element loses only signature, keys are not sorted and follow the map's own
	 * order, and all elements are joined into one string with nothing between them beyond the
	 * ampersands. For example, [{"a":"1"},{"b":null}] gives "a=1&b=null&".
	 */
	private static String doArryOrder(String order) throws JsonParseException, JsonMappingException, IOException{
		ObjectMapper mapper = new ObjectMapper();
		List<LinkedHashMap<String, Object>> list = null;
		list = mapper.readValue(order, List.class);

		String data = "";
		
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> map = list.get(i);
			map.remove("signature");
			for (String key : map.keySet()) {
				String value = (map.get(key)!=null&&map.get(key)!=""?map.get(key):"null").toString();
				data = new StringBuilder(data).append(key).append("=").append(value).append("&").toString();
			}
		}
		
		return data;
	}
	
	@SuppressWarnings({ "unchecked" })
	private static Map.Entry[] getSortedHashtableByKey(@SuppressWarnings("rawtypes") Map h) {
	    Set set = h.entrySet();
	    Map.Entry[] entries = (Map.Entry[]) set.toArray(new Map.Entry[set.size()]);
	    Arrays.sort(entries, new Comparator() {  
	         public int compare(Object arg01 , Object arg02){
	        	 Object key1 = ((Map.Entry) arg01).getKey();
	        	 Object key2 = ((Map.Entry) arg02).getKey();  
		      return ((Comparable) key1).compareTo(key2);  
	         }  
	     });  
	   return entries;  
	} 
	
	@SuppressWarnings("unused")
	public static void main(String[] args) throws JsonParseException, JsonMappingException, IOException {
		String path = "E:\\Java\\app_space\\oncode\\src\\hbtest2.pfx"; /*网站客户秘钥下载路径*/
		String password = "CERT_PASSWORD"; /*证书密码*/
		String order = "{\"accNO\":\"\",\"accName\":\"\",\"bankCode\":\"063\",\"bankDigest\":\"\",\"bankUse\":\"\",\"callBackUrl\":\"http://www.baidu.com\",\"currency\":\"CNY\",\"customFiels\":\"\",\"instAccount\":\"\",\"instCash\":\"\",\"locktag\":\"\",\"mallID\":\"000054\",\"originalPayID\":\"\",\"payAmt\":\"43.85\",\"payID\":\"1464925338776\",\"payMemCode\":\"F1000646\",\"payMemName\":\"示例商户\",\"payType\":\"07010\",\"profitShare\":\"[{\"profitShareAmt\":\"1\",\"profitShareCode\":\"F1000607\",\"profitShareName\":\"示例商户\",\"profitShareOrder\":\"DDZX1212111\",\"profitShareSummary\":\"这是说明\",\"profitShareType\":\"07010\"}]\",\"recMemCode\":\"F1000646\",\"recMemName\":\"理财-投资人2\",\"signature\":\"MIIDsgYJKoZIhvcNAQcCoIIDozCCA58CAQExCzAJBgUrDgMCGgUAMAsGCSqGSIb3DQEHAaCCAnAwggJsMIIB1aADAgECAgQbtl1qMA0GCSqGSIb3DQEBBQUAMFAxCzAJBgNVBAYTAkNOMSEwHwYDVQQKHhhbnZSilsZW4o0iUqFnCZZQjSNO+1FsU/gxDTALBgNVBAsTBEJTRkMxDzANBgNVBAMTBmJzZmNjYTAeFw0xMzA5MTgwNTQzMDZaFw0xNTA5MTgwNTQzMDZaMCwxCzAJBgNVBAYTAkNOMR0wGwYDVQQDHhSDA4++V84AIFudTtiQGgAgi8FOZjCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAuMGSVk23FEnk46JFQwi+ja7xZ8BS5tuWpOp4e4d4RPYyP2KXXeQ3wTkfA/UwZOCKYMuJTEU3QRtkQ0aUSxCeBgUoVA5K7BltqGkU+zPxyk5lW+3XE9xKhsK/jtJ85P5mQjfE95ZQD1Hg8MDGuukga2btn70h2x8cyFPKGmitm1ECAwEAAaN3MHUwHQYDVR0OBBYEFHqRqX9WF1GoV1Lz6GkPonUxNxYeMA4GA1UdDwEB/wQEAwIFoDAMBgNVHRMBAf8EAjAAMB8GA1UdIwQYMBaAFFSh8cJ+0m1qOck5Uyaor6BPO7GaMBUGCWCBHAGN2EYBAgQIEwYxNDQyMDIwDQYJKoZIhvcNAQEFBQADgYEAhhLfSCIIIJwBa8d/LCh8fBN645jpIILf9aBbOfIWZG7GxWmzCbB0QMjMLUeEk2PkEPAGeOkX4LYCQVDrwCwTbS0qLjqj6gn3vUCgnBq/6+LUOaceRfSYh7IyPwpKh8aFNwLW0rqQoPbkgKOnfWj+flsXypHXrdf3n6tvsGA457MxggEKMIIBBgIBATBkMFwxCzAJBgNVBAYTAkNOMS0wKwYDVQQKDCTlrp3pkqLpm4blm6LotKLliqHmnInpmZDotKPku7vlhazlj7gxDTALBgNVBAsTBEJTRkMxDzANBgNVBAMTBmJzZmNjYQIEG7ZdajAJBgUrDgMCGgUAMA0GCSqGSIb3DQEBAQUABIGAYTPxjc/Fi+sI5L1cXFK9AagZcfF++oQ0EsWjhftKxF7MD1yNmyqiAbysPGrFX9/iu1MpSUJNb0cuJqynXOCaOmvMzlow4tVcjCSLnGwPcirwa7QwSx3OuXUVuNDi1HgxBTkizqssu+M3/VfTEbwJaBC/ceE66F/gmkXfZ25LyB4=\",\"summary\":\"模拟测试\",\"tradeOrder\":\"1464925338776\"}"; /*请求参数*/
		String sign =  signDataDetached(path, password, order);
		System.out.println("签名密文:"+sign);
		String path1 = "E:\\Java\\app_space\\oncode\\src\\dfft1.pfx";/*验签证书路径*/
		boolean b = verifySignedDataDetached(path1, "CERT_PASSWORD", sign, order);
		System.out.println("验签结果:"+b);
		
	}

}
