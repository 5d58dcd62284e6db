/*
 * Defines the checked exception thrown by the PKI utilities, along with a catalogue of public
 * error-code strings and matching Chinese description texts. In the device, parser, X509,
 * extension, PKCS, certificate-pair and OCSP areas, each code is built by string concatenation:
 * the module prefix "85", a two-digit area, then a two-digit item. For example, INIT is "850000"
 * and GEN_P10_ERR is "850602". A thrower picks a code and usually its matching description text,
 * can wrap a lower-level exception as history, and can attach one extra note with appendMsg.
 * toString and getMessage then render code, description, note and history into a single string.
 */
package com.lorvatix.util.pki;

/*<p>
 * 1、该异常类为基础的异常信息类，为程序的调试异常信息
 *<p>
 * 2、错误代码及相应的错误描述均以常量形式定义在本类中
 *<p>
 * 3、错误代码由模块标识与功能标识拼接而成
 *<P>
 * 4、该类提供多种构造方法
 *<p>
 * 5、该类有可能被作为一个历史异常的载体,高层进行处理的时候
 * 高层需要利用到历史的异常的ErrCode
 *</p>
 */

public class PKIException extends Exception {
    /*
     * PKI模块标识，所有错误代码的前缀
     */
    private static final String PKI_MODULE = "85";

    /*
     * 加密设备
     */
    public static final String JCRYPTO = PKI_MODULE + "00";

    /** 初始化加密设备 */
    public static final String INIT = JCRYPTO + "00";
    /**
     * Pairs with INIT, which expands as "85" + "00" + "00" to "850000". Pass both to the
     * two-argument constructor to get a coded, described failure.
     */
    public static final String INIT_DES = "初始化加密设备失败";

    /** 卸载加密设备 */
    public static final String FINI = JCRYPTO + "01";
    /**
     * FINI is the next item in the same device area, so its value is "8500" + "01" = "850001".
     */
    public static final String FINI_DES = "卸载加密设备失败";

    /**
     * Device-area code for a session used before initialisation. It joins JCRYPTO ("8500") with
     * "02" and gives "850002".
     */
    public static final String OPSESSION = JCRYPTO + "02";
    /**
     * Description for OPSESSION. No other description in this class carries this text, so it is
     * the only one that fits that code.
     */
    public static final String OPSESSION_DES = "加密会话未进行初始化";

    /*
     * 加密设备的硬设备操作，包括证书容器与密钥容器
     */
    public static final String JHARDLIB = PKI_MODULE + "01";

    /** 装载证书信息 */
    public static final String DATA_LOAD_FAIL = "00";
    /**
     * The hardware-library items from here to DESTROY_KEYPAIRE_OBJECT hold only the two-digit item
     * value, such as "00". JHARDLIB ("8501") is not joined in front, so used alone as an error
     * code this is just "00".
     */
    public static final String DATA_LOAD_FAIL_RES = "装载证书信息失败";

    /** 创建证书加密容器对象 */
    public static final String CREAT_CERT_OBJECT = "01";
    /**
     * CREAT_CERT_OBJECT holds "01". Together with DATA_LOAD_FAIL and the items below, it counts
     * upward from "00" to "05" within the hardware-library group.
     */
    public static final String CREAT_CERT_OBJECT_RES = "创建证书对象失败";

    /** 删除证书信息 */
    public static final String CERT_DATA_FAIL = "02";
    public static final String CERT_DATA_FAIL_RES = "装载要删除的证书信息失败";

    /** 删除证书加密容器对象 */
    public static final String DESTROY_CERT_OBJECT = "03";
    public static final String DESTROY_CERT_OBJECT_RES = "删除的证书对象失败";

    /** 获取证书加密容器对象 */
    public static final String GET_CERT_OBJECT = "04";
    public static final String GET_CERT_OBJECT_RES = "得到证书对象失败";

    /** 删除密钥对加密容器对象 */
    public static final String DESTROY_KEYPAIRE_OBJECT = "05";
    /**
     * The last hardware-library item is "05". The primitive-operation group that follows starts
     * its own numbering from "00".
     */
    public static final String DESTROY_KEYPAIRE_OBJECT_RES = "删除的密钥对失败";

    /*
     * 加密设备的原语操作
     */
    public static final String JSOFTLIB = PKI_MODULE + "02";

    /** 产生对称密钥 */
    public static final String SYM_KEY = "00";
    /**
     * The primitive-operation items are also plain two-digit values and are not prefixed with
     * JSOFTLIB ("8502"). SYM_KEY through RANDOM run from "00" to "03".
     */
    public static final String SYM_KEY_DES = "产生对称密钥操作失败";

    /** 产生非对称密钥对 */
    public static final String KEY_PAIR = "01";
    public static final String KEY_PAIR_DES = "产生非对称密钥对失败";

    /** 产生PBE密钥 */
    public static final String PBE_KEY = "02";
    public static final String PBE_KEY_DES = "产生PBE密钥失败";

    /** 产生随机数 */
    public static final String RANDOM = "03";
    public static final String RANDOM_DES = "产生随机数失败";

    /** 加密操作 */
    public static final String ENCRYPT = "00";
    /**
     * Numbering starts again at "00" for the cipher, digest, MAC and signature operations. ENCRYPT
     * through VERIFY_SIGN hold "00" to "06".
     */
    public static final String ENCRYPT_DES = "加密操作失败";

    /** 解密操作 */
    public static final String DECRYPT = "01";
    public static final String DECRYPT_DES = "解密操作失败";

    /** 摘要操作 */
    public static final String DIGEST = "02";
    public static final String DIGEST_DES = "文摘操作失败";

    /** MAC操作 */
    public static final String MAC = "03";
    public static final String MAC_DES = "MAC操作失败";

    /** 验证MAC操作 */
    public static final String VERIFY_MAC = "04";
    public static final String VERIFY_MAC_DES = "验证MAC操作失败";

    /** 签名操作 */
    public static final String SIGN = "05";
    public static final String SIGN_DES = "签名操作失败";

    /** 验证签名操作 */
    public static final String VERIFY_SIGN = "06";
    /**
     * VERIFY_SIGN holds "06", the last item of the primitive-operation numbering. NOT_SUP_DES
     * below is a text with no code constant of its own.
     */
    public static final String VERIFY_SIGN_DES = "验证签名操作失败";

    /** 不支持本操作 */
    public static final String NOT_SUP_DES = "本操作不支持此种机制类型";

    /*
     * 转换工具类的解码操作
     */

    public static final String PARSER = PKI_MODULE + "03";

    /** 密钥的转换操作 */
    public static final String COV_KEY = PARSER + "00";
    /**
     * Parser-area codes include their prefix. PARSER is "85" + "03" = "8503", so COV_KEY is
     * "850300", and COV_CERT_ERR further down is "850311".
     */
    public static final String COV_KEY_DES = "密钥转换操作失败";

    /** 密钥的转换操作 */
    public static final String COV_SYM_KEY = PARSER + "01";
    public static final String COV_SYM_KEY_DES = "对称密钥转换失败";

    /** 密钥的转换操作 */
    public static final String COV_PRV_KEY = PARSER + "02";
    public static final String COV_PRV_KEY_DES = "私钥转换失败";

    /** 密钥的转换操作 */
    public static final String COV_PUB_KEY = PARSER + "03";
    public static final String COV_PUB_KEY_DES = "公钥转换失败";

    /** 密钥的转换操作 */
    public static final String KEY_SPKI = PARSER + "04";
    /**
     * KEY_SPKI ("850304") and SPKI_KEY ("850305") cover opposite directions of the same
     * conversion: public key to subject public key info and back.
     */
    public static final String KEY_SPKI_DES = "公钥转换为主题公钥信息失败";

    /** 密钥的转换操作 */
    public static final String SPKI_KEY = PARSER + "05";
    public static final String SPKI_KEY_DES = "主题公钥信息转换为公钥失败";

    /** 获取DER对象byte编码失败 */
    public static final String DEROBJ_BYTES = PARSER + "06";
    /**
     * DEROBJ_BYTES ("850306") and BYTES_DEROBJ ("850307") likewise pair encoding an object to
     * bytes with building one from bytes.
     */
    public static final String DEROBJ_BYTES_DES = "获取DER对象byte编码失败";

    /** 使用byte构造DER对象失败 */
    public static final String BYTES_DEROBJ = PARSER + "07";
    public static final String BYTES_DEROBJ_DES = "使用byte构造DER对象失败";

    /** 密钥类型不合法 */
    public static final String ERR_KEY_TYPE_DES = "密钥类型不合法";

    /** 加密机密钥转换 */
    public static final String COV_HARD_SOFT_KEY = PARSER + "08";
    /**
     * COV_HARD_SOFT_KEY is "850308" and the reverse conversion below is "850309". ERR_KEY_TYPE_DES
     * above is a text with no code constant of its own.
     */
    public static final String COV_HARD_SOFT_KEY_DES = "加密机密钥转换软库密钥失败";

    /** 软库密钥转换 */
    public static final String COV_SOFT_HARD_KEY = PARSER + "09";
    public static final String COV_SOFT_HARD_KEY_DES = "软库密钥转换加密机密钥失败";

    /** 密钥转换 添加回车换行失败 */
    public static final String ADD_ENTER_ERR = PARSER + "10";
    /**
     * The item "10" is appended as text, so the code stays six characters: "8503" + "10" =
     * "850310", not a numeric sum.
     */
    public static final String ADD_ENTER_ERR_DES = "单行数据转多行数据,添加回车换行失败";

    /** 转换证书对象 */
    public static final String COV_CERT_ERR = PARSER + "11";
    public static final String COV_CERT_ERR_DES = "转换证书到X509Certificate失败";

    /*
     * X509规范类
     */
    public static final String X509 = PKI_MODULE + "04";

    /** 证书签名机制不支持 */
    public static final String NONSUPPORT_SIGALG = X509 + "00";
    /**
     * X509 area codes use the prefix "8504". This first one, NONSUPPORT_SIGALG, is "850400".
     */
    public static final String NONSUPPORT_SIGALG_DES = "不支持的签名算法";

    /** 证书主题不能为空 */
    public static final String SUBJECT_NULL = X509 + "01";
    /**
     * SUBJECT_NULL through PUB_KEY_NULL ("850401" to "850407") each name one required certificate
     * field that must not be empty.
     */
    public static final String SUBJECT_NULL_DES = "证书主题不能为空";

    /** 证书序列号为空 */
    public static final String SN_NULL = X509 + "02";
    public static final String SN_NULL_DES = "证书序列号不能为空";

    /** 证书颁发者为空 */
    public static final String ISSUER_NULL = X509 + "03";
    public static final String ISSUER_NULL_DES = "颁发者不能为空";

    /** 证书签名算法为空 */
    public static final String SIG_ALG_NULL = X509 + "04";
    public static final String SIG_ALG_NULL_DES = "签名算法不能为空";

    /** 证书有效期结束时间为空 */
    public static final String NOT_AFTER_NULL = X509 + "05";
    public static final String NOT_AFTER_NULL_DES = "证书有效期结束时间不能为空";

    /** 证书有效期开始时间为空 */
    public static final String NOT_BEFORE_NULL = X509 + "06";
    public static final String NOT_BEFORE_NULL_DES = "证书有效期开始时间不能为空";

    /** 证书公钥为空 */
    public static final String PUB_KEY_NULL = X509 + "07";
    public static final String PUB_KEY_NULL_DES = "证书公钥不能为空";

    /** 证书转byte[]失败 */
    public static final String CERT_BYTES = X509 + "08";
    public static final String CERT_BYTES_DES = "证书转byte[]失败";

    /** TBS证书转byte数组失败 */
    public static final String TBSCERT_BYTES = X509 + "09";
    public static final String TBSCERT_BYTES_DES = "TBS证书转byte[]数组失败";

    /** 扩展域编码错误 */
    public static final String EXTENSION_ENCODE = X509 + "10";
    public static final String EXTENSION_ENCODE_DES = "扩展域编码错误";

    /** 解析证书时初始化证书失败 */
    public static final String INIT_CERT = X509 + "11";
    public static final String INIT_CERT_DES = "解析证书时初始化证书失败";

    /** 获得证书编码失败 */
    public static final String ENCODED_CERT = X509 + "12";
    public static final String ENCODED_CERT_DES = "获得证书编码失败";

    /** CRL本次更新时间为空 */
    public static final String THIS_UPDATE_NULL = X509 + "13";
    /**
     * CRL codes share the X509 area with certificate codes. THIS_UPDATE_NULL is "850413", and the
     * CRL items run on to ENCODED_CRL at "850417".
     */
    public static final String THIS_UPDATE_NULL_DES = "CRL本次更新时间不能为空";

    /** CRL转byte[]失败 */
    public static final String CRL_BYTES = X509 + "14";
    public static final String CRL_BYTES_DES = "CRL转byte[]失败";

    /** TBS CRL转byte数组失败 */
    public static final String TBSCRL_BYTES = X509 + "15";
    public static final String TBSCRL_BYTES_DES = "TBS CRL转byte[]数组失败";

    /** 解析CRL时初始化CRL失败 */
    public static final String INIT_CRL = X509 + "16";
    public static final String INIT_CRL_DES = "解析CRL时初始化CRL失败";

    /** 获得CRL编码失败 */
    public static final String ENCODED_CRL = X509 + "17";
    public static final String ENCODED_CRL_DES = "获得CRL编码失败";

    /**
     * 扩展域
     */
    public static final String EXTENSION = PKI_MODULE + "05";

    /** 自定义扩展域的编码类型为空 */
    public static final String SELF_EXT_ENCODING_NULL = EXTENSION + "00";
    /**
     * Extension-area codes use the prefix "8505", so SELF_EXT_ENCODING_NULL is "850500".
     */
    public static final String SELF_EXT_ENCODING_NULL_DES = "自定义扩展域编码类型为空";

    /** 自定义扩展域的编码类型不支持 */
    public static final String SELF_EXT_ENCODING_UNSUP = EXTENSION + "01";
    public static final String SELF_EXT_ENCODING_UNSUP_DES = "自定义扩展域编码类型不支持";

    /** CRLNUMBER数据为空 */
    public static final String EXT_ENCODING_CRLNUMBER_NULL = EXTENSION + "02";
    public static final String EXT_ENCODING_CRLNUMBER_NULL_DES = "CRLNUMBER数据为空";

    /** 扩展域的数据项为空 */
    public static final String EXT_ENCODING_DATA_NULL = EXTENSION + "03";
    public static final String EXT_ENCODING_DATA_NULL_DES = "扩展域的数据项为空";

    /** 扩展域的数据类型在该方法中不支持 */
    public static final String EXT_ENCODING_DATATYPE_NOT = EXTENSION + "04";
    public static final String EXT_ENCODING_DATATYPE_NOT_DES = "扩展域的数据类型在该方法中不支持";

    /** GeneralNames编码时出错 */
    public static final String EXT_ENCODE_GENERALNAMES_ERR = EXTENSION + "05";
    public static final String EXT_ENCODE_GENERALNAMES_ERR_DES = "GeneralNames编码时出错";

    /** 构造密钥用法扩展域对象失败 */
    public static final String CONSTRUCT_KEY_USAGE_ERR = EXTENSION + "07";
    /**
     * CONSTRUCT_KEY_USAGE_ERR is "850507". From here to "850523" there is one code per standard or
     * custom extension that fails to build.
     */
    public static final String CONSTRUCT_KEY_USAGE_ERR_DES = "构造密钥用法扩展域对象失败";

    /** 构造个人社会保险号扩展域对象失败 */
    public static final String CONSTRUCT_INSURANCE_NUMBER_ERR = EXTENSION + "08";
    public static final String CONSTRUCT_INSURANCE_NUMBER_ERR_DES = "构造个人社会保险号扩展域对象失败";

    /** 构造企业工商注册号扩展域对象失败 */
    public static final String CONSTRUCT_ICREGISTRATION_NUMBER_ERR = EXTENSION + "09";
    public static final String CONSTRUCT_ICREGISTRATION_NUMBER_ERR_DES = "构造企业工商注册号扩展域对象失败";

    /** 构造企业组织机构代码扩展域对象失败 */
    public static final String CONSTRUCT_ORGANIZATION_CODE_ERR = EXTENSION + "10";
    public static final String CONSTRUCT_ORGANIZATION_CODE_ERR_DES = "构造企业组织机构代码扩展域对象失败";

    /** 构造企业税号扩展域对象失败 */
    public static final String CONSTRUCT_TAXATION_NUMBER_ERR = EXTENSION + "11";
    public static final String CONSTRUCT_TAXATION_NUMBER_ERR_DES = "构造企业税号扩展域对象失败";

    /** 构造个人身份标识码扩展域对象失败 */
    public static final String CONSTRUCT_IDENTIFY_CODE_ERR = EXTENSION + "12";
    public static final String CONSTRUCT_IDENTIFY_CODE_ERR_DES = "构造个人身份标识码扩展域对象失败";

    /** 构造自定义扩展域失败，扩展域OID不能为空 */
    public static final String CONSTRUCT_SELFDEF_EXTENSION_OIDERR = EXTENSION + "13";
    /**
     * The three custom-extension checks split by which input is empty. "850513" is for the OID,
     * "850524" for the encoding type and "850525" for the extension value.
     */
    public static final String CONSTRUCT_SELFDEF_EXTENSION_OIDERR_DES = "构造自定义扩展域失败，扩展域OID不能为空";

    /** 构造主题密钥标识符扩展域对象失败 */
    public static final String CONSTRUCT_SUBJECT_KEY_IDENTIFIER_ERR = EXTENSION + "14";
    public static final String CONSTRUCT_SUBJECT_KEY_IDENTIFIER_ERR_DES = "构造主题密钥标识符扩展域对象失败";

    /** 构造证书策略扩展域对象失败 */
    public static final String CONSTRUCT_CERTIFICATE_POLICIES_ERR = EXTENSION + "15";
    public static final String CONSTRUCT_CERTIFICATE_POLICIES_ERR_DES = "构造证书策略扩展域对象失败";

    /** 构造基本限制扩展域对象失败 */
    public static final String CONSTRUCT_BASIC_CONSTRAINTS_ERR = EXTENSION + "16";
    public static final String CONSTRUCT_BASIC_CONSTRAINTS_ERR_DES = "构造基本限制扩展域对象失败";

    /** 构造策略限制扩展域对象失败 */
    public static final String CONSTRUCT_POLICY_CONSTRAINTS_ERR = EXTENSION + "17";
    public static final String CONSTRUCT_POLICY_CONSTRAINTS_ERR_DES = "构造策略限制扩展域对象失败";

    /** 构造策略映射扩展域对象失败 */
    public static final String CONSTRUCT_POLICY_MAPPINGS_ERR = EXTENSION + "18";
    public static final String CONSTRUCT_POLICY_MAPPINGS_ERR_DES = "构造策略映射扩展域对象失败";

    /** 构造增强密钥用法扩展域对象失败 */
    public static final String CONSTRUCT_EXTENDED_KEY_USAGE_ERR = EXTENSION + "19";
    public static final String CONSTRUCT_EXTENDED_KEY_USAGE_ERR_DES = "构造增强密钥用法扩展域对象失败";

    /** 构造名称限制扩展域对象失败 */
    public static final String CONSTRUCT_NAME_CONSTRAINTS_ERR = EXTENSION + "20";
    public static final String CONSTRUCT_NAME_CONSTRAINTS_ERR_DES = "构造名称限制扩展域对象失败";

    /** CRL分布点扩展域对象失败 */
    public static final String CONSTRUCT_CRL_DIST_POINT_ERR = EXTENSION + "21";
    public static final String CONSTRUCT_CRL_DIST_POINT_ERR_DES = "构造CRL分布点扩展域对象失败";

    /** 主题替换名扩展域对象失败 */
    public static final String CONSTRUCT_SUBJECT_ALT_NAME_ERR = EXTENSION + "22";
    public static final String CONSTRUCT_SUBJECT_ALT_NAME_ERR_DES = "构造主题替换名扩展域对象失败";

    /** 颁发者备用名扩展域对象失败 */
    public static final String CONSTRUCT_ISSUER_ALTERNATIVE_NAMES_ERR = EXTENSION + "23";
    public static final String CONSTRUCT_ISSUER_ALTERNATIVE_NAMES_ERR_DES = "构造颁发者备用名扩展域对象失败";

    /** 自定义扩展域失败,编码类型不能为空 */
    public static final String CONSTRUCT_SELFDEF_EXTENSION_STRINGERR = EXTENSION + "24";
    public static final String CONSTRUCT_SELFDEF_EXTENSION_STRINGERR_DES = "构造自定义扩展域失败,编码类型不能为空";

    /** 自定义扩展域失败,扩展域值不能为空 */
    public static final String CONSTRUCT_SELFDEF_EXTENSION_EXTENSIONERR = EXTENSION + "25";
    public static final String CONSTRUCT_SELFDEF_EXTENSION_EXTENSIONERR_DES = "构造自定义扩展域失败,扩展域值不能为空";

    /** 构造自定义扩展域失败 */
    public static final String CONSTRUCT_SELFDEF_EXTENSION_ERR = EXTENSION + "26";
    public static final String CONSTRUCT_SELFDEF_EXTENSION_ERR_DES = "8505构造自定义扩展域失败";

    /** 解析机构密钥标识符扩展域对象失败 */
    public static final String CONSTRUCT_AUTHORITY_KEY_IDENTIFIER_ERR = EXTENSION + "27";
    /**
     * Items "27" and "28" describe parse failures rather than construction failures, even though
     * their constant names keep the CONSTRUCT_ prefix.
     */
    public static final String CONSTRUCT_AUTHORITY_KEY_IDENTIFIER_ERR_DES = "解析机构密钥标识符扩展域对象失败";

    /** 解析机构信息访问控制扩展域对象失败 */
    public static final String CONSTRUCT_AUTHORITY_INFOMATION_ACCESS_ERR = EXTENSION + "28";
    public static final String CONSTRUCT_AUTHORITY_INFOMATION_ACCESS_ERR_DES = "解析机构信息访问控制扩展域对象失败";

    /**
     * PKCS
     */

    public static final String PKCS = PKI_MODULE + "06";

    /** 产生P7B证书链结构失败 */
    public static final String GEN_P7B_ERR = PKCS + "00";
    /**
     * PKCS area codes use the prefix "8506", so GEN_P7B_ERR is "850600" and PARSE_P7B_ERR below is
     * "850601".
     */
    public static final String GEN_P7B_ERR_DES = "产生P7B证书链结构失败";

    /** 解析P7B证书链结构失败 */
    public static final String PARSE_P7B_ERR = PKCS + "01";
    public static final String PARSE_P7B_ERR_DES = "解析P7B证书链结构失败";

    /** P7B证书链数据格式不合法 也属于解析失败的一种*/
    public static final String PARSE_P7B_ERR_FORMAT_DES = "证书链类型不匹配";
    
    /** 产生P10申请书失败 */
    public static final String GEN_P10_ERR = PKCS + "02";
    /**
     * GEN_P10_ERR is "850602". The three texts that follow have no code constants of their own in
     * this class.
     */
    public static final String GEN_P10_ERR_DES = "产生P10申请书失败";

    /** 证书申请表主题信息不能为空 */
    public static final String GEN_P10_NO_SUBJECT_DES = "主题信息必须不为空";

    /** 公钥必须不能为空 */
    public static final String GEN_P10_NO_PUBKEY_DES = "公钥必须不为空";

    /** 签名私钥必须不能为空 */
    public static final String GEN_P10_NO_SIGNKEY_DES = "签名私钥必须不为空";

    /** 解析P10申请书失败 */
    public static final String PARSE_P10_ERR = PKCS + "03";
    public static final String PARSE_P10_ERR_DES = "解析P10申请书失败";
    
    /** P10申请表签名验证失败 也属于解析失败的一种*/
    public static final String PARSE_P10_ERR_VERIFY_SIG_DES = "签名验证失败";
    
    /** 解析PKCS7签名数据包失败 */
    public static final String PARSE_P7_SIGNEDDATA_ERR = PKCS + "04";
    /**
     * PARSE_P7_SIGNEDDATA_ERR is "850604". The verification text that follows has no separate
     * code.
     */
    public static final String PARSE_P7_SIGNEDDATA_ERR_DES = "解析PKCS7签名数据包失败";

    /** 验证PKCS7签名失败也属于解析失败的一种*/
    public static final String VERIFY_P7_SIGNEDDATA_ERR_DES = "验证PKCS7签名失败";
    
    /**  载入P12对象错误 */
    public static final String LOAD_P12_ERR = PKCS + "05";
    public static final String LOAD_P12_ERR_DES = "载入P12对象错误";

    /** 解析P12失败，请重新确认解密口令 */
    public static final String DECRYPT_P12_ERR = PKCS + "06";
    /**
     * DECRYPT_P12_ERR ("850606") is kept apart from LOAD_P12_ERR ("850605"), so a wrong-password
     * failure can be told from a load failure by code alone.
     */
    public static final String DECRYPT_P12_ERR_DES = "解析P12失败，请重新确认解密口令";

    /** 获取P12私钥失败 */
    public static final String P12_GETPRVKEY_ERR = PKCS + "07";
    public static final String P12_GETPRVKEY_ERR_DES = "获取P12私钥失败";

    /** 获取P12公钥证书失败 */
    public static final String P12_GETPUBCERT_ERR = PKCS + "08";
    public static final String P12_GETPUBCERT_ERR_DES = "获取P12公钥证书失败";

    /** 产生PKCS12结构失败 */
    public static final String P12_GENERATE_ERR = PKCS + "09";
    public static final String P12_GENERATE_ERR_DES = "产生PKCS12结构失败";

    /** 产生加密数据，加密机制不支持 */
    public static final String UNSUPPORT_ENCRYPT_MECH_ERR = PKCS + "10";
    public static final String UNSUPPORT_ENCRYPT_MECH_ERR_DES = "产生加密数据，加密机制不支持";

    /**  产生加密数据，加密机制中的CBC参数为空 */
    public static final String NULL_CBC_PARAM_ERR = PKCS + "11";
    public static final String NULL_CBC_PARAM_ERR_DES = "产生加密数据，加密机制中的CBC参数为空";

    /**  产生PKCS8加密私钥信息，私钥类型不支持 */
    public static final String UNSUPPORT_KEY_TYPE_ERR = PKCS + "12";
    public static final String UNSUPPORT_KEY_TYPE_ERR_DES = "产生PKCS8加密私钥信息，私钥类型不支持";

    /** 解析PKCS8加密私钥信息，加密算法不支持 */
    public static final String UNSUPPORT_DECRYPT_ALG_ERR = PKCS + "13";
    public static final String UNSUPPORT_DECRYPT_ALG_ERR_DES = "解析PKCS8加密私钥信息，加密算法不支持";

    /**  产生签名数据包失败 */
    public static final String PARSE_P7_GENERATESIGNEDDATA_ERR = PKCS + "14";
    public static final String PARSE_P7_GENERATESIGNEDDATA_ERR_DES = "产生签名数据包失败";

    /**  产生签名数据，证书集合为空 */
    public static final String NULL_ENCRYPT_CERTS_ERR = PKCS + "15";
    public static final String NULL_ENCRYPT_CERTS_ERR_DES = "产生签名数据，证书集合为空";

    /**  解析加密数据,数据类型不是加密数据 */
    public static final String UNSUPPORT_ENCRYPT_TYPE_ERR = PKCS + "16";
    public static final String UNSUPPORT_ENCRYPT_TYPE_ERR_DES = "解析加密数据,数据类型不是加密数据";

    /**  解析加密数据,数据内容为空 */
    public static final String NULL_ENCRYPT_CONTENT_ERR = PKCS + "16";
    public static final String NULL_ENCRYPT_CONTENT_ERR_DES = "解析加密数据,数据内容为空";

    /**  产生PKCS7加密数据，加密机制中的PBE参数为空 */
    public static final String NULL_PBE_PARAM_ERR = PKCS + "17";
    public static final String NULL_PBE_PARAM_ERR_DES = "产生PKCS7加密数据，加密机制中的PBE参数为空";

    /**  解析加密数据包失败 */
    public static final String PARSE_P7_ENCRYPTDATA_ERR = PKCS + "18";
    /**
     * PARSE_P7_ENCRYPTDATA_ERR is "850618". The digital-envelope items that follow run from
     * "850619" through "850625".
     */
    public static final String PARSE_P7_ENCRYPTDATA_ERR_DES = "解析加密数据包失败";

    /**  产生数字信封数据，接收者证书为空 */
    public static final String NULL_P7_RECIPIENTCERT_ERR = PKCS + "19";
    public static final String NULL_P7_RECIPIENTCERT_ERR_DES = "产生数字信封数据，接收者证书为空";

    /**  产生数字信封数据，产生会话密钥失败 */
    public static final String FAIL_P7_GENERATEKEY_ERR = PKCS + "20";
    public static final String FAIL_P7_GENERATEKEY_ERR_DES = "产生数字信封数据，产生会话密钥失败";

    /**  产生数字信封数据,签名算法不支持 */
    public static final String UNSUPPORT_ENCRYPT_ALG_ERR = PKCS + "21";
    public static final String UNSUPPORT_ENCRYPT_ALG_ERR_DES = "产生数字信封数据,签名算法不支持";

    /**  产生数字信封数据，CBC参数为空 */
    public static final String NULL_P7_ENVELOP_CBC_ERR = PKCS + "22";
    public static final String NULL_P7_ENVELOP_CBC_ERR_DES = "产生数字信封数据，CBC参数为空";

    /**  产生数字信封数据失败 */
    public static final String FAIL_P7_ENVELOP_GENERATE_ERR = PKCS + "23";
    public static final String FAIL_P7_ENVELOP_GENERATE_ERR_DES = "产生数字信封数据失败";

    /**  解析数字信封数据失败 */
    public static final String FAIL_P7_ENVELOP_PARSE_ERR = PKCS + "24";
    public static final String FAIL_P7_ENVELOP_PARSE_ERR_DES = "解析数字信封数据失败";

    /**  待解析数字信封数据为空 */
    public static final String NULL_P7_ENVELOP_PARSE_ERR = PKCS + "25";
    public static final String NULL_P7_ENVELOP_PARSE_ERR_DES = "待解析数字信封数据为空";

    /**  产生签名数字信封数据的证书为空 */
    public static final String NULL_P7_SIGNANDENVELOP_CERT_ERR = PKCS + "26";
    public static final String NULL_P7_SIGNANDENVELOP_CERT_ERR_DES = "产生签名数字信封数据的证书为空";

    /**  解析签名数字信封数据的证书为空 */
    public static final String NULL_P7_SIGNANDENVELOP_CERT_PARSER_ERR_DES = "解析签名数字信封数据的证书为空";

    /**  解析签名数字信封数据失败 */
    public static final String FAIL_P7_SIGNANDENVELOP_PARSE_ERR = PKCS + "27";
    /**
     * FAIL_P7_SIGNANDENVELOP_PARSE_ERR is "850627". The parse-side texts around it, such as
     * NULL_P7_SIGNANDENVELOP_CERT_PARSER_ERR_DES, have no code constants.
     */
    public static final String FAIL_P7_SIGNANDENVELOP_PARSE_ERR_DES = "解析签名数字信封数据失败";

    /**  产生签名数字信封数据失败 */
    public static final String FAIL_P7_SIGNANDENVELOP_GENERATE_ERR = PKCS + "28";
    public static final String FAIL_P7_SIGNANDENVELOP_GENERATE_ERR_DES = "产生签名数字信封数据失败";

    /** 产生签名数字信封数据,算法不支持 */
    public static final String UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR = PKCS + "29";
    public static final String UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_ERR_DES = "产生签名数字信封数据,算法不支持";

    /** 解析签名数字信封数据,算法不支持 */
    public static final String UNSUPPORT_ENCRYPT_ALG_SIGNANDENVELOP_PARSER_ERR_DES = "解析签名数字信封数据,算法不支持";

    /** 解析签名数字信封数据为空 */
    public static final String NULL_P7_SIGNANDENVELOP_DATA_ERR = PKCS + "30";
    public static final String NULL_P7_SIGNANDENVELOP_DATA_ERR_DES = "解析签名数字信封数据为空";

    /** 数据类型不是签名数据 */
    public static final String NOT_SIGNED_DATA_TYPE_ERR = PKCS + "31";
    public static final String NOT_SIGNED_DATA_TYPE_ERR_DES = "数据类型不是签名数据";

    /** 数据类型不是数字信封 */
    public static final String NOT_ENVELOPED_DATA_TYPE_ERR = PKCS + "32";
    public static final String NOT_ENVELOPED_DATA_TYPE_ERR_DES = "数据类型不是数字信封";

    /** 数据类型不是签名数字信封 */
    public static final String NOT_SIGN_ENV_DATA_TYPE_ERR = PKCS + "33";
    public static final String NOT_SIGN_ENV_DATA_TYPE_ERR_DES = "数据类型不是签名数字信封";

    /** 使用的私钥证书和封装数字信封的公钥证书不匹配 */
    public static final String ENVELOP_CERTIFICATE_NOT_MATCH_ERR = PKCS + "34";
    public static final String ENVELOP_CERTIFICATE_NOT_MATCH_ERR_DES = "使用的私钥证书和封装数字信封的公钥证书不匹配";

    /** 使用的公钥证书和签名者的私钥证书不匹配 */
    public static final String SIGNEDDATA_CERTIFICATE_NOT_MATCH_ERR = PKCS + "35";
    public static final String SIGNEDDATA_CERTIFICATE_NOT_MATCH_ERR_DES = "使用的公钥证书和签名者的私钥证书不匹配";

    /** 解析数字签名数据,算法不支持 */
    public static final String UNSUPPORT_SIGNED_ALG_SIGNANDENVELOP_ERR_DES = "解析数字签名数据,算法不支持";

    /** 使用的私钥证书和封装带签名的数字信封的公钥证书不匹配 */
    public static final String SIGNEDANDENVELOP_CERTIFICATE_NOT_MATCH_ERR = PKCS + "36";
    public static final String SIGNEDANDENVELOP_CERTIFICATE_NOT_MATCH_ERR_DES = "使用的私钥证书和封装带签名的数字信封的公钥证书不匹配";

    /** 解析Crypto API的签名数字信封数据失败 */
    public static final String FAIL_CRYPTO_API_SIGNED_AND_ENVELOP_PARSE_ERR = PKCS + "37";
    /**
     * The Crypto API signed-envelope items take "850637" through "850643". Parse failures come
     * first, then the two generation failures.
     */
    public static final String FAIL_CRYPTO_API_SIGNED_AND_ENVELOP_PARSE_ERR_DES = "解析Crypto API的签名数字信封数据失败";

    /** 待解析的Crypto API签名数字信封数据中,加密信息为空 */
    public static final String NULL_CRYPTO_API_SIGNED_AND_ENVELOP_PARSE_ERR = PKCS + "38";
    public static final String NULL_CRYPTO_API_SIGNED_AND_ENVELOP_PARSE_ERR_DES = "待解析的Crypto API签名数字信封数据中,加密信息为空";

    /** 待解析的Crypto API签名数字信封数据中,接收者证书不匹配 */
    public static final String CRYPTO_API_SIGNED_AND_ENVELOP_CERTIFICATE_NOT_MATCH_ERR = PKCS + "39";
    public static final String CRYPTO_API_SIGNED_AND_ENVELOP_CERTIFICATE_NOT_MATCH_ERR_DES = "待解析的Crypto API签名数字信封数据中,接收者证书不匹配";

    /** 解析的Crypto API签名数字信封数据,加密算法不支持 */
    public static final String CRYPTO_API_SIGNED_AND_ENVELOP_UNSUPPORT_ENCRYPT_ALG_ERR = PKCS + "40";
    public static final String CRYPTO_API_SIGNED_AND_ENVELOP_UNSUPPORT_ENCRYPT_ALG_ERR_DES = "解析的Crypto API签名数字信封数据,加密算法不支持";

    /** 解析的Crypto API签名数字信封数据,签名验证失败 */
    public static final String CRYPTO_API_SIGNED_AND_ENVELOP_VERIFY_SIGN_ERR = PKCS + "41";
    public static final String CRYPTO_API_SIGNED_AND_ENVELOP_VERIFY_SIGN_ERR_DES = "解析的Crypto API签名数字信封数据,签名验证失败";

    /** 产生Crypto API形式的签名数字信封数据失败 */
    public static final String GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR = PKCS + "42";
    public static final String GEN_CRYPTO_API_SIGNED_AND_ENVELOP_ERR_DES = "产生Crypto API形式的签名数字信封数据失败";

    /** 产生Crypto API形式的签名数字信封数据，接收者证书为空*/
    public static final String GEN_CRYPTO_API_SIGNED_AND_ENVELOP_NULL_RECIPIENTCERT_ERR = PKCS + "43";
    public static final String GEN_CRYPTO_API_SIGNED_AND_ENVELOP_NULL_RECIPIENTCERT_ERR_DES = "产生Crypto API形式的签名数字信封数据，接收者证书为空";

    /** 加载数字信封数据失败 */
    public static final String LOAD_CMS_ENVELOP_ERR = PKCS + "44";
    public static final String LOAD_CMS_ENVELOP_ERR_DES = "加载数字信封数据失败";

    /** 解析数字信封中的明文失败 */
    public static final String PARSER_CMS_ENVELOP_ERR = PKCS + "45";
    public static final String PARSER_CMS_ENVELOP_ERR_DES = "解析数字信封中的明文失败";

    /** 解析数字信封中的明文失败，没有待解析的明文 */
    public static final String PARSER_CMS_ENVELOP_NULL_SRC_ERR = PKCS + "46";
    public static final String PARSER_CMS_ENVELOP_NULL_SRC_ERR_DES = "解析数字信封中的明文失败，没有待解析的明文";

    /** 复签签名时，没有待签名的明文 */
    public static final String RE_SIGN_NULL_SRC_ERR = PKCS + "47";
    /**
     * Re-signing errors "850647" and "850648" separate a missing plaintext from a missing earlier
     * signature.
     */
    public static final String RE_SIGN_NULL_SRC_ERR_DES = "复签签名时，没有待签名的明文";

    /** 复签签名时，没有加载先前的签名数据 */
    public static final String RE_SIGN_NULL_SIGN_ERR = PKCS + "48";
    public static final String RE_SIGN_NULL_SIGN_ERR_DES = "复签签名时，没有加载先前的签名数据";

    /** 验证签名时，签名数据中缺少签名者证书 */
    public static final String VERIFY_P7_SIGNEDDATA_CERT_NOTFUND_ERR = PKCS + "49";
    public static final String VERIFY_P7_SIGNEDDATA_CERT_NOTFUND_ERR_DES = "验证签名时，签名数据中缺少签名者证书";

    /** 验证签名时，读取原文失败*/
    public static final String VERIFY_P7_SIGNEDDATA_READ_SRC_ERR = PKCS + "50";
    public static final String VERIFY_P7_SIGNEDDATA_READ_SRC_ERR_DES = "验证签名时，读取原文失败";

    /** 产生数字信封接收者失败 */
    public static final String GEN_RECIPIENT_ERR = PKCS + "51";
    /**
     * GEN_RECIPIENT_ERR reaches item "51" and is still six characters: "8506" + "51" = "850651".
     */
    public static final String GEN_RECIPIENT_ERR_DES = "产生数字信封接收者失败";

    /**
     * 证书对
     */
    public static final String CERT_PAIR = PKI_MODULE + "07";

    /** 证书对转换byte[]失败 */
    public static final String CERT_PAIR_BYTES_ERR = CERT_PAIR + "00";
    /**
     * Certificate-pair codes use "8507". In this area the code constants end in _ERR and their
     * texts end in _DES, so CERT_PAIR_BYTES_DES goes with CERT_PAIR_BYTES_ERR ("850700").
     */
    public static final String CERT_PAIR_BYTES_DES = "证书对转换byte[]失败";

    /** 初始化证书对失败*/
    public static final String INIT_CERT_PAIR_ERR = CERT_PAIR + "01";
    public static final String INIT_CERT_PAIR_DES = "初始化证书对失败";

    /**
     * OCSP
     */
    public static final String OCSP = PKI_MODULE + "08";

    /** 构造请求列表失败 */
    public static final String GEN_OCSP_REQLIST_ERR = OCSP + "00";
    /**
     * OCSP codes use "8508". GEN_OCSP_REQLIST_ERR is "850800", and the area runs to "850814".
     */
    public static final String GEN_OCSP_REQLIST_ERR_DES = "构造请求列表失败";

    /** 解析OCSP请求时构造请求失败*/
    public static final String INIT_OCSP_REQ_ERR = OCSP + "01";
    public static final String INIT_OCSP_REQ_ERR_DES = "解析OCSP请求时构造请求失败";

    /** 从OCSP请求中获得证书失败 */
    public static final String GET_CERT_FROM_REQ_ERR = OCSP + "02";
    public static final String GET_CERT_FROM_REQ_ERR_DES = "从OCSP请求中获得证书失败";

    /** 验证OCSP请求的签名失败*/
    public static final String VERIFY_OCSP_REQ_SIGN_ERR = OCSP + "03";
    public static final String VERIFY_OCSP_REQ_SIGN_ERR_DES = "验证OCSP请求的签名失败";

    /** 获得OCSP请求的编码失败 */
    public static final String GET_OCSP_REQ_ENCODE_ERR = OCSP + "04";
    public static final String GET_OCSP_REQ_ENCODE_ERR_DES = "获得OCSP请求的编码失败";

    /** 获得基本OCSP响应的编码失败 */
    public static final String GET_BASIC_OCSP_RESP_ENCODE_ERR = OCSP + "05";
    public static final String GET_BASIC_OCSP_RESP_ENCODE_ERR_DES = "获得基本OCSP响应的编码失败";

    /** 验证OCSP响应的签名失败*/
    public static final String VERIFY_OCSP_RESP_SIGN_ERR = OCSP + "06";
    public static final String VERIFY_OCSP_RESP_SIGN_ERR_DES = "验证OCSP响应的签名失败";

    /** 从OCSP响应中获得证书失败 */
    public static final String GET_CERT_FROM_RESP_ERR = OCSP + "07";
    public static final String GET_CERT_FROM_RESP_ERR_DES = "从OCSP响应中获得证书失败";

    /** 对响应数据签名失败 */
    public static final String SIGN_RESP_ERR = OCSP + "08";
    public static final String SIGN_RESP_ERR_DES = "对响应数据签名失败";

    /** 构造响应列表失败 */
    public static final String GEN_OCSP_RESPLIST_ERR = OCSP + "09";
    public static final String GEN_OCSP_RESPLIST_ERR_DES = "构造响应列表失败";

    /** 构造状态查询请求中的证书ID失败*/
    public static final String GEN_CERT_ID_ERR = OCSP + "10";
    public static final String GEN_CERT_ID_ERR_DES = "构造状态查询请求中的证书ID失败";

    /** 构造状态查询响应中的响应者ID失败 */
    public static final String GEN_RESP_ID_ERR = OCSP + "11";
    public static final String GEN_RESP_ID_ERR_DES = "构造状态查询响应中的响应者ID失败";

    /** OCSP TBSReq编码失败*/
    public static final String GEN_OCSP_TBSREQ_ERR = OCSP + "12";
    public static final String GEN_OCSP_TBSREQ_ERR_DES = "OCSP TBSReq编码失败";

    /** 获得OCSP响应的编码失败*/
    public static final String GET_OCSP_RESP_ENCODE_ERR = OCSP + "13";
    public static final String GET_OCSP_RESP_ENCODE_ERR_DES = "获得OCSP响应的编码失败";

    /** 从证书状态查询响应中,获得基本响应失败 */
    public static final String GET_BASIC_OCSP_RESP_FROM_RESP_ERR = OCSP + "14";
    /**
     * GET_BASIC_OCSP_RESP_FROM_RESP_ERR is "850814", the highest OCSP item.
     */
    public static final String GET_BASIC_OCSP_RESP_FROM_RESP_ERR_DES = "从证书状态查询响应中,获得基本响应失败";

    /**
     * 包含错误信息的构造方法
     * @param ErrCode String 错误代码
     * @param Exc Exception 一个原始的异常
     */
    public PKIException(String ErrCode,
                        Exception Exc)
    {
        // The field initialisers further down run before this body, whatever their position in the
        // source, so the values assigned here are not reset to null. errDesc stays null, so
        // toString skips the description and getMessage shows "null" for it.
        errCode = ErrCode;
        // history is kept only in this field and is not passed to the Exception superclass. As a
        // result, getCause() stays null and a printed stack trace shows no "Caused by" section for
        // it.
        history = Exc;
    }

    /**
     * 包含错误信息的构造方法
     * @param errCode String 错误代码
     */
    public PKIException(String errCode)
    {
        // Code-only form: errDesc and history stay null. A later appendMsg note still shows in
        // getMessage, but not in toString.
        this.errCode = errCode;
    }

    /**
     * 包含错误信息的构造方法
     * @param errCode String 错误代码
     * @param errDesc String 错误描述
     */
    public PKIException(String errCode, String errDesc)
    {
        // Usual pairing, such as new PKIException(PKIException.GEN_P10_ERR,
        // PKIException.GEN_P10_ERR_DES), which gives code "850602" with its text.
        this.errCode = errCode;
        this.errDesc = errDesc;
    }

    /**
     * 包含错误信息的构造方法
     * @param errCode String 错误代码
     * @param errDesc String 错误代码的描述
     * @param history Exception 原始的异常信息
     */
    public PKIException(String errCode,
                        String errDesc,
                        Exception history)
    {

        // Fullest form: code, text and wrapped cause are all stored. toString prints all three,
        // while getMessage leaves out the history.
        this.errCode = errCode;
        this.errDesc = errDesc;
        this.history = history;
    }

    /*
     * 错误代码
     */
    protected String errCode = null;
    /*
     * 错误代码描述
     */
    protected String errDesc = null;
    /*
     * 客户需要查询的异常
     */
    protected Exception history = null;

    /**
     * Optional extra note set by appendMsg. getErrDescEx adds it after errDesc, getMessage adds it
     * in parentheses, and toString shows it only when errDesc is non-null.
     */
    protected String errDescEx = null;

    /**
     * Returns the code exactly as passed in, for example "850602" for GEN_P10_ERR or "00" for
     * SYM_KEY. It is null only if a constructor received null.
     */
    public String getErrCode()
    {
        return errCode;
    }

    /**
     * Base description without any appendMsg note; getErrDescEx returns the combined text.
     */
    public String getErrDesc()
    {
        return errDesc;
    }

    /**
     * Returns the wrapped exception, or null. Because it is not the Throwable cause, this getter
     * is the public way to reach it.
     */
    public Exception getHistory()
    {
        return history;
    }

    public String toString()
    {
        StringBuffer exString = new StringBuffer();
        // The code always comes first, followed by ": ". A null errCode makes the text begin
        // "null: ".
        exString.append(errCode + ": ");

        // This section depends only on errDesc, so a note from appendMsg is left out of toString
        // when errDesc is null.
        if (errDesc != null)
        {
            // For example, errDesc "解析P10申请书失败" with note "bad header" gives "850603: 解析P10申请书失败
            // bad header" followed by a line break.
            exString.append(getErrDescEx() + "\n");
        }

        if (history != null)
        {
            // The history's own toString (class name and message) is appended. When errDesc is
            // null, it follows directly after the ": " with no line break.
            exString.append(history.toString());
        }
        return exString.toString();
    }

    /**
     * Replaces any earlier note instead of adding to it. Calling with "a" and then "b" leaves only
     * "b", and passing null removes the note again.
     */
    public void appendMsg(String msg)
    {
        this.errDescEx = msg;
    }
    public String getErrDescEx(){
    	// With no note, the plain description is returned, which may be null. With a note, the two
    	// are joined by two spaces. If errDesc is null, string concatenation produces "null  "
    	// before the note.
    	if(errDescEx == null)
    		return errDesc;
    	else
    	  return errDesc+"  "+ this.errDescEx;	
    }
    
    /**
     * Overrides Throwable's message, which would otherwise be null because no message is passed to
     * the superclass. For example, code "850400", text "不支持的签名算法" and note "SM3" give "错误码：850400
     * 错误信息：不支持的签名算法(SM3)".
     */
    public String getMessage() {
    	// The capacity of 4 is only a starting size; the buffer grows as the labels and values are
    	// appended.
    	StringBuffer Msg = new StringBuffer(4);
    	Msg.append("错误码："); 
        Msg.append(errCode); 
        Msg.append("  错误信息："); 
        // Unlike toString, the description is appended even when null, which shows as the text
        // "null". The history is never included here.
        Msg.append(this.errDesc);
        if(errDescEx !=null){
        	 // The note goes in parentheses with no space before it, unlike the two-space join
        	 // used by getErrDescEx.
        	 Msg.append("(" + errDescEx + ")");
        }
    	return Msg.toString();
    }
}
