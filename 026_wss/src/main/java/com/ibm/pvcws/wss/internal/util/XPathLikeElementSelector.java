/*
 * Finds the SOAP elements a security step works on, driven by a keyword of the form
 * namespace<>localName<>order<>type taken from the selector context. The public getElements parses
 * that keyword into a QName, an occurrence number and a content type. In mode 5 it moves the
 * timestamp element; in every other mode it collects the matching elements, wrapping them in
 * EncElem when the mode is 0 or 1. Both paths share getElementByQN, which walks the envelope
 * depth-first in document order and returns either every match (order 0 or negative) or only the
 * order-th match. A missing envelope, an unparsable keyword or no matching element is reported as
 * WSSException.
 */
package com.ibm.pvcws.wss.internal.util;

import com.ibm.pvcws.internal.jaxrpc.soap.Elem;
import com.ibm.pvcws.internal.jaxrpc.soap.Envelope;
import com.ibm.pvcws.internal.trace.Logger;
import com.ibm.pvcws.internal.trace.Messages;
import com.ibm.pvcws.wss.WSSException;
import com.ibm.pvcws.wss.internal.ElementSelector;
import com.ibm.pvcws.wss.internal.WSSConstants;
import com.ibm.pvcws.wss.internal.context.ElementSelectorContext;
import com.ibm.pvcws.wss.internal.enc.EncElem;

import java.util.Enumeration;
import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * Holds no per-instance state: all input comes from the context given to getElements, and all work
 * is done by static helpers.
 */
public class XPathLikeElementSelector implements ElementSelector {
  
    
    //----------------------------------------------------------------------
    //本クラス名(ログ出力用)
    //----------------------------------------------------------------------
    private final static String clsName = XPathLikeElementSelector.class.getName();

    //----------------------------------------------------------------------
    //別名(本クラス名)
    //----------------------------------------------------------------------
    public final static String ALIAS = clsName;

    //----------------------------------------------------------------------
    //キーワードセパレーター(<>)
    //----------------------------------------------------------------------
    private final static String SEPARATOR = "<>";

    //----------------------------------------------------------------------
    //コンテントタイプ(content)
    //----------------------------------------------------------------------
    private final static String CONTENT_TYPE = "content";

 

    /** <p>コンストラクタ</p>
     * 
     */
    public XPathLikeElementSelector() {
    }


    //---------- ElementSelector の実装 ----------

    /** <p>セキュリティ保護の対象となる要素を検索して返します。
     * モードとキーワードはコンテキストから取得します。</p>
     * @param context  <code>ElementSelectorContext</code> オブジェクト
     * @throws WSSException
     * @see ElementSelectorContext
     */
    public Elem[] getElements(ElementSelectorContext context)
        throws WSSException
    {
        if (Logger.isDebugLogged())
            Logger.log(4, clsName, "> getElements(ElementSelectorContext context)");

        // セレクタ・コンテキストの取得
        byte mode = context.getMode();
        String keyword = context.getKeyword();
        Envelope soapEnvelope = context.getSOAPEnvelope();
        // The constants come from the context's factory and supply the error code for the
        // missing-envelope and missing-timestamp failures.
        WSSConstants consts = context.getFactory().getConstants();

        // メッセージ保護対象の SOAP Envelope オブジェクトが null の場合
        if (soapEnvelope == null) {
            final String METHODNAME = ".getElements";
            String msg = Messages.getString("8504", clsName + METHODNAME);
            throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
        }

        // ログ出力
        if (Logger.isDebugLogged()) {
            StringBuffer sb = new StringBuffer("Mode = \"").append(mode).append("\".");
            Logger.log(4, clsName, sb.toString());
            sb = new StringBuffer("Keyword = \"").append(keyword).append("\".");
            Logger.log(4, clsName, sb.toString());
        }

        // SOAP 要素の検索・取得
        String nsNamespace;
        String localPart;
        int order;
        boolean needWrap = false;
        String contentType;
        QName objQName;
        boolean isOutEncrypt;

        // Example: "ns<>Body<>2<>content" gives namespace "ns", local part "Body", order 2 and
        // type "content". An empty namespace, local part or order (separator at index 0) throws
        // IllegalArgumentException. A missing separator makes substring(0, -1) fail, a non-numeric
        // order fails parseInt, and a null keyword fails on indexOf. The catch below turns each of
        // these into the 8508 WSSException.
        try {
            // Qnameの分解/算出
            // Namespace
            int idx = keyword.indexOf(SEPARATOR);
            if (idx==0) {
                throw new IllegalArgumentException();
            }
            nsNamespace = keyword.substring(0,idx);
            keyword = keyword.substring(idx+SEPARATOR.length());
            // localPart
            idx = keyword.indexOf(SEPARATOR);
            if (idx==0) {
                throw new IllegalArgumentException();
            }
            localPart = keyword.substring(0,idx);
            keyword = keyword.substring(idx+SEPARATOR.length());
            // order
            idx = keyword.indexOf(SEPARATOR);
            if (idx==0) {
                throw new IllegalArgumentException();
            }
            order = Integer.parseInt(keyword.substring(0,idx));
            // Everything after the third separator becomes the content type, including any further
            // "<>" it holds. It may be empty, as in "ns<>Body<>1<>".
            keyword = keyword.substring(idx+SEPARATOR.length());
            // type
            contentType = keyword;

            // Qname作成
            objQName = new QName(nsNamespace, localPart);

            // 処理の分岐
            // モード 0 / 1 は暗号化対象の取得
            isOutEncrypt = (mode == 0 || mode == 1);
        } catch(Exception e) {
            // キーワードの解析に失敗した場合
            throw new WSSException(Messages.getString("8508", keyword), e);
        }

        // Only modes 0 and 1 produce encryption targets. For them needWrap is true exactly when
        // the type equals "content" (case-sensitive), and it later becomes the EncElem flag. In
        // other modes it stays false and is not used.
        if (isOutEncrypt) {
            // contentタイプ判定
            if (CONTENT_TYPE.equals(contentType)) {
                needWrap = true;
            } else {
                needWrap = false;
            }
            if (Logger.isDebugLogged()) {
                StringBuffer sb = new StringBuffer("Encryption type is #Content [");
                sb.append(needWrap).append("].");
                Logger.log(4, clsName, sb.toString());
            }
        }
            
            
        // getElements処理
        Elem[] targets = (Elem[]) null;
        // Mode 5 ignores the content type and never wraps. It needs a timestamp from the context
        // and returns that timestamp after moving it.
        if (mode == 5) {
            // Timestamp を移すのみ

            // Timestamp 要素の取得
            Elem timestamp = context.getTimestamp();

            // Timestamp が付加されていない場合
            if (timestamp == null) {
                final String METHODNAME = ".getElements";
                String msg = Messages.getString("8454", clsName + METHODNAME);
                throw new WSSException(consts.ERROR_INVALID_SECURITY, msg);
            }

            targets = moveTimestamp(soapEnvelope, timestamp, objQName, order, consts);
        } else {
            // Timestamp を移さない
            targets = getElements(soapEnvelope, objQName, order, isOutEncrypt, needWrap, consts);
        }

        // ログ出力
        if (Logger.isDebugLogged())
                Logger.log(4, clsName, "< getElements(ElementSelectorContext context) returns Elem[]");

        // 処理結果の返却(getElements)
        return targets;
    }

    static String copyright() { return "\n\n(C) Copyright Sample Vendor 2003, 2006.\n\n"; }

    //=============================================================================================
    // ElementSelector implementation...
    //=============================================================================================

    /**
     * Returns the alias of this selector (the class name).
     */
    public String getAlias() { return ALIAS; }

    //----------------------------------------------------------------------
    //moveTimestamp
    //----------------------------------------------------------------------
    private static Elem[] moveTimestamp(Envelope envelope, Elem timestamp, QName objQname, int order, WSSConstants consts)
    throws WSSException {
        // Detaches the timestamp from its parent first, then appends it as the last child of the
        // first element in the search result. Detaching first keeps the timestamp's own subtree
        // out of the search. With order 0, the timestamp goes under the earliest match in
        // depth-first order. If nothing matches, 8509 is thrown while the timestamp is already
        // detached. The returned array holds only the timestamp.
        if (Logger.isDebugLogged()) {
            StringBuffer sb = new StringBuffer("> moveTimestamp(");
            QName envelopeQName = (envelope == null) ? null : envelope.qName;
            sb.append("Envelope envelope[").append(envelopeQName).append("],");
            QName timestampQName = (timestamp == null) ? null : timestamp.qName;
            sb.append("Elem timestamp[").append(timestampQName).append("],");
            sb.append("QName objQname[").append(objQname).append("],");
            sb.append("int order[").append(order).append("],");
            sb.append("WSSConstants consts)");
            Logger.log(4, clsName, sb.toString());
        }

        // Timestamp を Document から除去
        timestamp.parent.delChild(timestamp);

        // 返値の配列は成功時はTimestampのみ
        Elem[] target = new Elem[1];
        target[0] = timestamp;

        // Timestamp を指定 Element の最後の子に移す
        if (Logger.isDebugLogged()) {
            StringBuffer sb = new StringBuffer("Moving to the last of the first element specified by: ");
            sb.append("QName = \"").append(objQname).append("\", ");
            sb.append("order = \"").append(order).append("\".");
            Logger.log(4, clsName, sb.toString());
        }

        // 指定の Element を取得
        Vector vecElem = getElementByQN(envelope, objQname, order);

        // 指定の Element が存在しない場合
        if (vecElem == null || vecElem.size() == 0) {
            String msg = Messages.getString("8509", new Object[] {objQname, new Integer(order)});
            throw new WSSException(msg);
        }

        // 指定の Element が複数あった場合は先頭のみを処理

        // 指定の Element の最後の子として追加
        ((Elem)vecElem.elementAt(0)).addChild(timestamp);

        if (Logger.isDebugLogged())
            Logger.log(4, clsName, "< moveTimestamp(Envelope, Elem, QName, int, consts) return Elem[]");

        return target;
    }

    //----------------------------------------------------------------------
    //getElements
    //----------------------------------------------------------------------
    private static Elem[] getElements(Envelope envelope, QName objQname, int order,
                                      boolean isOutEncrypt, boolean needWrap, WSSConstants consts)
    throws WSSException {
        // Returns the matches for objQname and order in document order. When isOutEncrypt is set,
        // each match is wrapped in an EncElem whose flag is needWrap; otherwise the elements are
        // returned as found.
        if (Logger.isDebugLogged()) {
            StringBuffer sb = new StringBuffer("> getElements(");
            QName envelopeQName = (envelope == null) ? null : envelope.qName;
            sb.append("Envelope envelope[").append(envelopeQName).append("],");
            sb.append("QName objQname[").append(objQname).append("],");
            sb.append("int order[").append(order).append("],");
            sb.append("boolean needWrap[").append(isOutEncrypt).append("],");
            sb.append("boolean isContent[").append(needWrap).append("],");
            sb.append("WSSConstants consts)");
            Logger.log(4, clsName, sb.toString());
        }

        Elem target[] = emptyElems;

        //
        // Get the element(s) specified by the QN and order
        //
        if (Logger.isDebugLogged()) {
            StringBuffer sb = new StringBuffer("Getting the elements specified by: ");
            sb.append("QName = \"").append(objQname).append("\", ");
            sb.append("order = \"").append(order).append("\".");
            Logger.log(4, clsName, sb.toString());
        }

        // 指定の Element を取得
        Vector vecElem = getElementByQN(envelope, objQname, order);
        // 指定の Element が存在しない場合
        if (vecElem == null || vecElem.size() == 0) {
            // Because an empty search throws here, this method never returns an empty array.
            String msg = Messages.getString("8509", new Object[] {objQname, new Integer(order)});
            throw new WSSException(msg);
        }

        // 処理結果の返却領域確保(返却される配列の格納先)
        target = new Elem[vecElem.size()];
        
        // Example: with order 0 and three Body matches the result has three entries. With order 2
        // it has one entry, the second match.
        for (int i=0; i<target.length; i++) {
            Elem elem = (Elem)vecElem.elementAt(i);
            if (isOutEncrypt) {
                // 暗号化対象は EncElem で包む (content の場合は true)
                if (needWrap) {
                    elem = new EncElem(true, elem);
                } else {
                    elem = new EncElem(false, elem);
                }
            }
            target[i] = elem;
        }

        if (Logger.isDebugLogged())
            Logger.log(4, clsName, "< getElements(Envelope, QName, int, boolean, boolean, WSSConstants) return Elem[]");

        return target;
    }

    //----------------------------------------------------------------------
    //getElementByQN
    //----------------------------------------------------------------------
    private static Vector getElementByQN(Elem target, QName objQname, int order) {
        // The result is null only when target is null; otherwise it is a Vector, which may be
        // empty.
        Vector vecAns = null;

        if (target != null) {
            // order 0 は全件取得
            if(order == 0) {
                // Order 0 is mapped to -1 because getElementByQNin treats any negative order as
                // "collect every match" and uses 0 as its stop signal.
                order = -1;
            }
            vecAns = new Vector();
            getElementByQNin(vecAns, target, objQname, order);
        }

        return vecAns;
    }

    //----------------------------------------------------------------------
    //getElementByQNin
    //----------------------------------------------------------------------
    private static int getElementByQNin(Vector vecAns, Elem target, QName objQname, int order) {
        // Walks the tree depth-first and tests each node before its children, so matches are
        // counted in document order. The return value is the count still remaining: 0 means the
        // requested occurrence was found and the whole walk stops. A negative order passes through
        // unchanged, so every match is added.
        if (target != null) {
            QName targetQName = target.getQName();
            if (targetQName != null) {
                if (targetQName.equals(objQname)) {
                    // target が検索対象の場合
                    if (order < 0) {
                        vecAns.addElement(target);
                    } else {
                        // Example with order 2: the first match lowers it to 1 and the walk goes
                        // on into its children. The next match lowers it to 0, is added, and 0 is
                        // returned through every caller's loop.
                        order--;

                        if (order == 0) {
                            // 指定の order まで到達した
                            vecAns.addElement(target);
                            return 0;
                        }
                    }
                }
            }

            // 再帰で子を検索
            Enumeration children = target.getChildren();
            // 子がない場合は null
            if (children != null) {
                while (children.hasMoreElements()) {
                    Elem child = (Elem)children.nextElement();
                    order = getElementByQNin(vecAns, child, objQname, order);
                    // A positive remainder is handed on to the next sibling, so counting continues
                    // across subtrees.
                    if (order == 0) {
                        // 指定の order まで到達した
                        return 0;
                    }
                }
            }
        }

        // A positive value here means there were fewer matches below this node than requested. If
        // no match is found at all, the top-level caller gets an empty vector.
        return order;
    }
    
}
