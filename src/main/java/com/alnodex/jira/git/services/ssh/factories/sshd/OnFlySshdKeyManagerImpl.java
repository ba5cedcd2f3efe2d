/*
 * Tracks which SSH key was most recently handed out. makeTransparent wraps id-tagged keys as plain
 * KeyPairs, and each next() on a wrapper iterator stores that key's id in lastUsedKeyId, which
 * getOnFlySshKey reads. There is one instance per session factory, so every session from that
 * factory shares the value.
 */
package com.alnodex.jira.git.services.ssh.factories.sshd;

import com.alnodex.jira.git.services.props.GitPropertyKey;
import com.alnodex.jira.git.services.ssh.factories.OnFlySshdKeyManager;

import java.security.KeyPair;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

public class OnFlySshdKeyManagerImpl implements OnFlySshdKeyManager {

    class OnFlyIterable implements Iterable<KeyPair> {

        private final Iterable<NamedKeyPair> wrapped;

        private OnFlyIterable(Iterable<NamedKeyPair> wrapped) {
            this.wrapped = wrapped;
        }

        @Nonnull
        @Override
        public Iterator<KeyPair> iterator() {
            return new OnFlyIterator(wrapped.iterator());
        }

        @Override
        public void forEach(Consumer<? super KeyPair> action) {
            // Bulk traversal unwraps keys without updating lastUsedKeyId; only next() records an
            // id.
            wrapped.forEach(namedKeyPair -> action.accept(namedKeyPair.getKeyPair()));
        }
    }

    class OnFlyIterator implements Iterator<KeyPair> {

        private final Iterator<NamedKeyPair> wrapped;

        private OnFlyIterator(Iterator<NamedKeyPair> wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public boolean hasNext() {
            return wrapped.hasNext();
        }

        @Override
        public KeyPair next() {
            NamedKeyPair keyPair = wrapped.next();
            // The id is recorded before the key is returned, so the value reflects the most recent
            // key taken from any wrapper of this manager.
            lastUsedKeyId.set(keyPair.getSshKeyId());

            return keyPair.getKeyPair();
        }

        @Override
        public void remove() {
            wrapped.remove();
        }

        @Override
        public void forEachRemaining(Consumer<? super KeyPair> action) {
            wrapped.forEachRemaining(namedKeyPair -> action.accept(namedKeyPair.getKeyPair()));
        }
    }

    /**
     * Atomic so that reads and writes from different threads see the latest id; it stays
     * NONE_SSH_KEY_ID until next() is first called.
     */
    private final AtomicInteger lastUsedKeyId = new AtomicInteger(GitPropertyKey.NONE_SSH_KEY_ID);

    /**
     * @return valid value or {@link GitPropertyKey#NONE_SSH_KEY_ID} if not defined.
     */
    @Override
    @Nonnull
    public Integer getOnFlySshKey() {
        return lastUsedKeyId.get();
    }

    public Iterable<KeyPair> makeTransparent(Iterable<NamedKeyPair> in) {
        return new OnFlyIterable(in);
    }
}
