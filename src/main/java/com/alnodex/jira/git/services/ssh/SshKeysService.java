/*
 * Builds display data for stored SSH keys and their repository links by combining KeyManager's key
 * list with the key-to-repository mappings from MultipleGitRepositoryManager. getOrderedKeys and
 * getAssociationList produce views for listing keys and editing associations.
 * findCopyOfKeyWhichIsAssociatedAlready looks for another stored key with identical private key
 * text. The nested Utils helpers sort, convert to RepositoryInfo, mask passphrases and fingerprint
 * keys.
 */
package com.alnodex.jira.git.services.ssh;

import com.alnodex.jira.git.ao.dao.SshKeyView;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.ssh.bean.SshKeyInfo;
import com.alnodex.jira.git.utils.EncryptedString;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class SshKeysService {
    private final MultipleGitRepositoryManager multipleRepoManager;
    private final KeyManager keyManager;

    public SshKeysService(MultipleGitRepositoryManager multipleRepoManager, KeyManager keyManager) {
        this.multipleRepoManager = multipleRepoManager;
        this.keyManager = keyManager;
    }

    public Collection<SshKeyInfo> getOrderedKeys(){
        Map<Integer, Collection<SingleGitManager>> mappingReposToSshKey = multipleRepoManager.getMappingRepositoriesForSshKeys();
        Map<Integer, Collection<SingleGitManager>> onFlyMappingReposToSshKey = multipleRepoManager.getOnFlyMappingRepositoriesForSshKeys();
        Collection<SshKeyView> keys = keyManager.getSshList();
        // One SshKeyInfo is made per key, in getSshList order; the private key appears only as an
        // MD5 fingerprint and the passphrase only as a mask.
        List<SshKeyInfo> res = new ArrayList<>(keys.size());
        for (SshKeyView key : keys) {
            SshKeyInfo info = new SshKeyInfo();
            info.setId(key.getID());
            info.setKeyName(key.getKeyName());
            info.setPrivateKey(Utils.getMd5(key.getEncryptedPrivateKey().decrypt()));
            info.setPassPhrase(Utils.securePassPhrase(key.getEncryptedPassPhrase().decrypt()));
            // Keys with no mapping get null here; Utils.sort turns null into an empty list, so
            // such keys get an empty repository list.
            Collection<SingleGitManager> relatedRepositories = mappingReposToSshKey.get(key.getID());
            Collection<SingleGitManager> relatedOnFlyRepositories = onFlyMappingReposToSshKey.get(key.getID());
            relatedRepositories = Utils.sort(relatedRepositories);
            relatedOnFlyRepositories = Utils.sort(relatedOnFlyRepositories);
            // Regular mappings are flagged true and listed first, followed by on-fly mappings
            // flagged false, each group sorted by last indexed date.
            Collection<SshKeyInfo.RepositoryInfo> repositories = Utils.transformToView(new ArrayList<>(relatedRepositories), true);
            repositories.addAll(Utils.transformToView(new ArrayList<>(relatedOnFlyRepositories), false));
            info.setRepositories(repositories);
            res.add(info);
        }
        return res;
    }

    public List<String> getIdentityNames() {
        return keyManager.getIdentityNames();
    }

    public Collection<SshKeyInfo.RepositoryInfo> getAssociationList(Integer keyId) {
        Collection<SingleGitManager> mappedReposToSshKey = multipleRepoManager.getMappingRepositoriesForSshKeys().get(keyId);
        Collection<SingleGitManager> unmappedReposToSshKey = multipleRepoManager.getUnmappedRepositoriesBySshKeys();

        Collection<SshKeyInfo.RepositoryInfo> linkedRepos = Utils.transformToView(mappedReposToSshKey, true);
        Collection<SshKeyInfo.RepositoryInfo> unlinkedRepos = Utils.transformToView(unmappedReposToSshKey, false);

        // The TreeSet orders by RepositoryInfo's natural ordering; because linked entries are
        // added first, an unlinked entry comparing equal to one is dropped.
        Collection<SshKeyInfo.RepositoryInfo> orderedRepos = new TreeSet<>();
        orderedRepos.addAll(linkedRepos);
        orderedRepos.addAll(unlinkedRepos);
        return orderedRepos;
    }

    public SshKeyView findCopyOfKeyWhichIsAssociatedAlready(int keyId, Map<Integer, Collection<SingleGitManager>> mappingRepositoriesForSshKeys) {
        SshKeyView key = keyManager.getKey(keyId);
        EncryptedString theSshPrivateKey = key.getEncryptedPrivateKey();
        ArrayList<SshKeyView> sshKeys = new ArrayList<>(keyManager.getSshList());
        // Removes the requested key itself, matched by SshKeyView equality, so it cannot match
        // itself.
        sshKeys.remove(key);
        //search from the end of the list, so later keys take priority
        Collections.reverse(sshKeys);
        // First choice is an identical private key already present in the supplied mapping, with
        // EncryptedString equality deciding the match.
        SshKeyView res = sshKeys.stream()
                .filter(iKey -> theSshPrivateKey.equals(iKey.getEncryptedPrivateKey()))
                .filter(iKey -> mappingRepositoriesForSshKeys.containsKey(iKey.getID()))
                .findFirst()
                .orElse(null);
        if (res != null) return res;
        // Fallback is an identical key with no on-fly mapping; null is returned when neither pass
        // finds one.
        return sshKeys.stream()
                .filter(iKey -> theSshPrivateKey.equals(iKey.getEncryptedPrivateKey()))
                .filter(iKey -> !multipleRepoManager.getOnFlyMappingRepositoriesForSshKeys().containsKey(iKey.getID()))
                .findFirst()
                .orElse(null);
    }

    static class Utils {
        /**
         * Returns a new list sorted by last indexed date, newest first, with undated repositories
         * last; for example, dates 10, null, 20 become 20, 10, null.
         */
        static Collection<SingleGitManager> sort(Collection<SingleGitManager> repositories) {
            List<SingleGitManager> res = new ArrayList<>();
            if (repositories == null) return res;
            res.addAll(repositories);
            res.sort((o1, o2) -> {
                Date o1IndexedDate = o1.getLastIndexedDate();
                Date o2IndexedDate = o2.getLastIndexedDate();
                //todo replace with null-safe
                if ((o1IndexedDate == null) && (o2IndexedDate == null)) return 0;
                if (o1IndexedDate != null && o2IndexedDate != null) {
                    // The long difference is reduced to its sign instead of being cast to int,
                    // which could overflow and flip the order.
                    long diff = o2IndexedDate.getTime() - o1IndexedDate.getTime();
                    return diff > 0 ? 1 : diff < 0 ? -1 : 0;
                }
                // Exactly one date is null here, and the null side sorts after the dated one.
                return (o1IndexedDate == null) ? 1 : -1;
            });
            return res;
        }

        static Collection<SshKeyInfo.RepositoryInfo> transformToView(Collection<SingleGitManager> repositories, boolean flag) {
            ArrayList<SshKeyInfo.RepositoryInfo> res = new ArrayList<>();
            if (repositories == null) return res;
            for (SingleGitManager repo : repositories) {
                // The flag passes through unchanged; callers use true for repositories mapped to
                // the key and false for on-fly or unmapped ones.
                SshKeyInfo.RepositoryInfo info = new SshKeyInfo.RepositoryInfo(repo.getId().intValue(), repo.getDisplayName(), flag);
                res.add(info);
            }
            return res;
        }

        static String securePassPhrase(String passPhrase) {
            // A fixed mask hides the passphrase length, and null marks a key with no passphrase.
            return StringUtils.isEmpty(passPhrase) ? null : "*********";
        }

        static String getMd5(String privateKey) {
            // A null key and a missing MD5 provider both yield an empty fingerprint.
            if (privateKey == null) return "";
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.reset();
                md.update(privateKey.getBytes(StandardCharsets.UTF_8));
                byte[] byteMd5 = md.digest();
                StringBuilder stringMd5 = new StringBuilder();
                for (int i = 0; i < byteMd5.length; i++) {
                    // Adding 0x100 forces three hex digits, and substring(1) drops the leading one
                    // to zero-pad each byte; byte 0x0a gives 10 + 256 = 266, hex 10a, appended as
                    // :0a.
                    stringMd5.append(":").append(Integer.toString((byteMd5[i] & 0xff) + 0x100, 16).substring(1));
                }
                // Drops the leading colon, so 16 digest bytes become 47 characters of
                // colon-separated pairs.
                return stringMd5.substring(1);
            } catch (NoSuchAlgorithmException e) {
                return "";
            }
        }
    }
}
