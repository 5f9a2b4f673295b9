/*
 * Compiles an OQL where clause into OJB criteria once, then runs it repeatedly with positional
 * arguments. The constructor parses the clause with the repository's class loader set as the
 * thread's context loader. It collects the criteria's unbound selection criteria as placeholders
 * and adds the connection's dynamic-space condition. Each query call binds its arguments into
 * those shared criteria, runs them on a broker taken from the connection and released in finally,
 * and wraps the returned value objects.
 */
package com.belmemex.objectmanager.ojb;

import com.belmemex.objectmanager.IEnumValue;
import com.belmemex.objectmanager.OmRuntimeException;
import com.belmemex.objectmanager.OqlQuery;
import com.belmemex.repository.runtime.IClassDescriptor;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.ojb.broker.PersistenceBroker;
import org.apache.ojb.broker.query.BetweenCriteria;
import org.apache.ojb.broker.query.Criteria;
import org.apache.ojb.broker.query.QueryByCriteria;
import org.apache.ojb.broker.query.QueryFactory;
import org.apache.ojb.broker.query.SelectionCriteria;
import org.apache.ojb.odmg.oql.OQLLexer;
import org.apache.ojb.odmg.oql.OQLParser;

class OqlQueryImpl implements OqlQuery {

    protected IClassDescriptor  targetClass;    // quering class
    protected String            whereClause;    // query where clause
    protected ConnectionImpl    connImpl;       // connectionImpl
    protected Criteria          ojbCriteria;    // OJB prepared criteria
    protected List              placeholders;   // List of SelectionCriteria

    public OqlQueryImpl(ConnectionImpl conn, IClassDescriptor cd, String where) {
        targetClass = cd;
        whereClause = where;
        connImpl = conn;
        connImpl.activateOjbRepository();
        // The original context loader is saved so that the finally block restores it even when
        // parsing fails.
        ClassLoader origClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(conn.getRepositoryDescriptor().getClassLoader());
            // Prepare all necessary stuff to do query
            StringReader qString = new StringReader("select objects from " + getTargetClass().getJavaVoClass().getName() + 
                ((whereClause != null) ? (" where " + whereClause) : (new String())));
            // For the clause "name = $1" the parsed text is "select objects from <VO class name>
            // where name = $1"; a null clause gives the query without a where part.
            OQLLexer l = new OQLLexer(qString);
            OQLParser p = new OQLParser(l);
            ojbCriteria = p.buildQuery().getCriteria();
            // Placeholders are collected before the dynamic-space condition is added, so that
            // condition takes no argument.
            placeholders = flatten(ojbCriteria, new ArrayList());
            // Check for dynamic space
            if (conn.getDynamicSpace() != null) {
                ojbCriteria.addEqualTo("dsListBySpaces.id",conn.getDynamicSpace().getId());
            }
        } catch (Exception e) {
            throw new OmRuntimeException("Exception while quering objects", e);
        } finally {
            Thread.currentThread().setContextClassLoader(origClassLoader);
        }
    }

    /**
     * Walks the criteria depth-first in element order; the order of the unbound criteria found
     * here is the order in which bindParameters assigns arguments.
     */
    private List flatten(Criteria c, List dest) {
        Enumeration en = c.getElements();
        while (en.hasMoreElements()) {
            Object o = en.nextElement();
            if (o instanceof Criteria) {
                flatten((Criteria)o, dest);
            } else {
                SelectionCriteria sc = (SelectionCriteria)o;
                if (!sc.isBound()) {
                    dest.add(sc);
                }
            }
        }
        return dest;
    }

    protected IClassDescriptor getTargetClass() {
        return targetClass;
    }

    public Collection queryCollection(Object[] args) {
        PersistenceBroker brok = connImpl.createBroker();
        try {
            if (args != null) {
                bindParameters(args);
            }
            QueryByCriteria q = QueryFactory.newQuery(targetClass.getJavaVoClass(),ojbCriteria);
            Collection ojbCollection = brok.getCollectionByQuery(q);
            // True skips the per-object dynamic-space test, because the criteria already carry
            // that condition whenever a space is active.
            return OjbObject.wrapValueObjectCollection(connImpl, ojbCollection,true);
        } finally {
            connImpl.releaseBroker(brok);
        }
    }

    public Iterator queryIterator(Object[] args) {
        PersistenceBroker brok = connImpl.createBroker();
        try {
            if (args != null) {
                bindParameters(args);
            }
            QueryByCriteria q = QueryFactory.newQuery(targetClass.getJavaVoClass(), ojbCriteria);
            return new IoIterator(connImpl, targetClass, brok.getIteratorByQuery(q));
        } finally {
            connImpl.releaseBroker(brok);
        }
    }

    /**
     * Binding changes the shared criteria, so each call's values replace the previous call's
     * values. A between criterion takes two arguments: for "p between $1 and $2 and n = $3" with
     * arguments 10, 20 and "x", binding 10 leaves it unbound and the iterator steps back, 20
     * completes it, and "x" goes to the equality. Extra arguments make next() fail, and that
     * failure is wrapped in OmRuntimeException.
     */
    protected void bindParameters(Object[] args) {
        try {
            ListIterator phIt = placeholders.listIterator();
            for (int i = 0; i < args.length; i++) {
                SelectionCriteria sc = (SelectionCriteria)phIt.next();
                // A between criterion bound by an earlier call keeps its lower bound, and its
                // bind() would only replace the upper one, so it is made unbound again first.
                if (sc instanceof BetweenCriteria && sc.isBound()) {
                    Method m = SelectionCriteria.class.getDeclaredMethod("setValue", new Class[] {Object.class});
                    m.setAccessible(true);
                    m.invoke(sc, new Object[] {null});
                    m = SelectionCriteria.class.getDeclaredMethod("setBound", new Class[] {boolean.class});
                    m.setAccessible(true);
                    m.invoke(sc, new Object[] {Boolean.FALSE});
                }
                // Enum arguments are bound by name, which matches how enum attribute values are
                // stored.
                if (!(args[i] instanceof IEnumValue)) {
                    sc.bind(args[i]);
                } else {
                    sc.bind(((IEnumValue)args[i]).getName());
                }
                if (sc instanceof BetweenCriteria && !sc.isBound()) phIt.previous();
            }
        } catch (Exception e) {
            throw new OmRuntimeException("Exception while bind parameters", e);
        }
    }
}
