// Android build steps for plain Maven, run by gmavenplus at initialize:
// unpacks the AARs that maven-dependency-plugin copied to target/aars, merges their classes into one
// jar handed to the build as a system dependency, and makes R and the resource APK with Debian's aapt
// (for the app's package and every library package), then writes Robolectric's test_config.properties.
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

def target = new File(project.build.directory)
def base = project.basedir
def aars = new File(target, 'aars')
def unpacked = new File(target, 'aars-unpacked')
def merged = new File(target, 'aar-classes.jar')
def framework = '/usr/share/android-framework-res/framework-res.apk'

def resDirs = []
def assetDirs = []
def packages = new TreeSet<String>()
def jars = []
aars.listFiles().findAll { it.name.endsWith('.aar') }.sort { it.name }.each { aar ->
    def dir = new File(unpacked, aar.name - '.aar')
    if (!dir.exists() || dir.lastModified() < aar.lastModified()) {
        dir.deleteDir()
        new ZipFile(aar).withCloseable { zip ->
            zip.entries().each { ZipEntry e ->
                def out = new File(dir, e.name)
                if (e.isDirectory()) { out.mkdirs(); return }
                out.parentFile.mkdirs()
                out.withOutputStream { it << zip.getInputStream(e) }
            }
        }
    }
    def res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) resDirs << res
    def assets = new File(dir, 'assets')
    if (assets.isDirectory()) assetDirs << assets
    def manifest = new File(dir, 'AndroidManifest.xml')
    if (manifest.exists()) {
        def pkg = manifest.text =~ /package="([^"]+)"/
        if (pkg.find()) packages << pkg.group(1)
    }
    def classes = new File(dir, 'classes.jar')
    if (classes.exists()) jars << classes
    new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each { jars << it }
}

if (!merged.exists() || jars.any { it.lastModified() > merged.lastModified() }) {
    def seen = new HashSet<String>()
    new ZipOutputStream(new FileOutputStream(merged)).withCloseable { out ->
        jars.each { jar ->
            new ZipFile(jar).withCloseable { zip ->
                zip.entries().each { ZipEntry e ->
                    if (e.isDirectory() || e.name.startsWith('META-INF/') && !e.name.startsWith('META-INF/services/')) return
                    if (!seen.add(e.name)) return
                    out.putNextEntry(new ZipEntry(e.name))
                    out << zip.getInputStream(e)
                    out.closeEntry()
                }
            }
        }
    }
}

def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def apk = new File(target, 'resources.ap_')
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
assetDirs.each { cmd += ['-A', it.path] }
cmd += ['-I', framework, '-J', rDir.path, '-F', apk.path]
def extra = packages.findAll { it != 'uk.org.tellalia.walkreg' }
if (extra) cmd += ['--extra-packages', extra.join(':')]
def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
def output = proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException('aapt failed:\n' + output)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.absolutePath}\n" +
        "android_resource_apk=${apk.absolutePath}\n" +
        "android_custom_package=uk.org.tellalia.walkreg\n"

// The merged jar joins the class paths of kotlinc, kapt, javac and surefire; clearing the resolved
// artifacts makes Maven resolve the dependencies again, now with it.
def dep = new org.apache.maven.model.Dependency(groupId: 'local.aar', artifactId: 'aar-classes', version: '1',
        scope: 'system', systemPath: merged.absolutePath)
project.dependencies.add(dep)
project.setDependencyArtifacts(null)
project.setResolvedArtifacts(null)
