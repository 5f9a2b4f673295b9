package com.belmemex.p2ptl.domain;

import com.belmemex.p2ptl.error.TLErrMessage;

import java.io.IOException;
import java.io.StringReader;

import net.jxta.document.AdvertisementFactory;
import net.jxta.document.MimeMediaType;
import net.jxta.document.StructuredDocumentFactory;
import net.jxta.document.XMLElement;
import net.jxta.protocol.PeerGroupAdvertisement;

/*
 * Domain restored from its serialized advertisement string.
 */
public class OfflineDomain extends DerivedDomain {
    private PeerGroupAdvertisement pga = null;
    /**
     * Constructor for {@link OfflineDomain} grouper class.
     * deserialization from string is enabled.
     *
     * @param        serialized
     *              serialized string of domain 
     *
     * @throws Exception
     */
    public OfflineDomain(String serialized) throws Exception {
        // The parent is the PrimaryDomain singleton.
        super();

        TLErrMessage.throwNullPointerException(serialized);
        // Parsed once here; join() uses this advertisement.
        pga = deserialize(serialized);

    }

    /**
     * Constructor for {@link OfflineDomain} grouper class.
     * deserialization from string is enabled.
     *
     * @param        serialized
     *              serialized string of domain
     *
     * @param        domain
     *              instance of the parent {@link IDomain}
     *              parent domain for this domain
     * @throws Exception
     */
    public OfflineDomain(String serialized, IDomain domain) throws Exception {
        super(domain);

        TLErrMessage.throwNullPointerException(serialized);
        TLErrMessage.throwNullPointerException(domain);
        TLErrMessage.throwNullPointerException(domain.getPeerGroup());
        
        pga = deserialize(serialized);

    }

    /**
     * join to this {@link DerivedDomain}
     *
     * @throws       Exception
     */
    public void join() throws Exception {
        // Ignored when already joined, because join(PeerGroupAdvertisement) returns early.
        join(pga);
    }

    /**
     * Reads UTF-8 XML; a document of another advertisement type fails the cast with
     * ClassCastException.
     */
    public static PeerGroupAdvertisement deserialize(String serialized) throws IOException {
         StringReader                stringReader        = new StringReader(serialized);
         return (PeerGroupAdvertisement)AdvertisementFactory.newAdvertisement((XMLElement) StructuredDocumentFactory.newStructuredDocument(MimeMediaType.XMLUTF8, stringReader));
    }
}
